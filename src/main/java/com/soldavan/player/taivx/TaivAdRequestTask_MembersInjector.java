/*
 * Dagger members injector that fills TaivAdRequestTask's gson and client fields from two
 * providers. It calls get on each provider every time injectMembers runs.
 */
package com.soldavan.player.taivx;

import com.google.gson.Gson;

import dagger.MembersInjector;
import dagger.internal.Provider;

import javax.inject.Named;

import okhttp3.OkHttpClient;

public final class TaivAdRequestTask_MembersInjector implements MembersInjector<TaivAdRequestTask> {
  private final Provider<Gson> gsonProvider;

  private final Provider<OkHttpClient> clientProvider;

  private TaivAdRequestTask_MembersInjector(
      Provider<Gson> gsonProvider, Provider<OkHttpClient> clientProvider) {
    this.gsonProvider = gsonProvider;
    this.clientProvider = clientProvider;
  }

  @Override
  public void injectMembers(TaivAdRequestTask instance) {
    injectGson(instance, gsonProvider.get());
    injectClient(instance, clientProvider.get());
  }

  /**
   * The constructor is private, so instances can come only from this factory.
   */
  public static MembersInjector<TaivAdRequestTask> create(Provider<Gson> gsonProvider,
      Provider<OkHttpClient> clientProvider) {
    return new TaivAdRequestTask_MembersInjector(gsonProvider, clientProvider);
  }

  public static void injectGson(TaivAdRequestTask instance, Gson gson) {
    instance.gson = gson;
  }

  /**
   * Carries the same qualifier as the client field, which selects the non-cached OkHttpClient
   * binding this setter receives.
   */
  @Named("non-cached")
  public static void injectClient(TaivAdRequestTask instance, OkHttpClient client) {
    instance.client = client;
  }
}
