/*
 * Performs field injection for AdRequestTask. injectMembers asks each provider for a value on
 * every call and writes it straight into the task's package-visible gson and client fields, which
 * is why this class sits in the same package. The create factory is the only way to obtain an
 * instance.
 */
package com.soldavan.player.codelation;

import com.google.gson.Gson;

import dagger.MembersInjector;
import dagger.internal.Provider;

import javax.inject.Named;

import okhttp3.OkHttpClient;

public final class AdRequestTask_MembersInjector implements MembersInjector<AdRequestTask> {

  private final Provider<Gson> gsonProvider;
  private final Provider<OkHttpClient> clientProvider;

  private AdRequestTask_MembersInjector(Provider<Gson> gsonProvider,
      Provider<OkHttpClient> clientProvider) {
    this.gsonProvider = gsonProvider;
    this.clientProvider = clientProvider;
  }

  @Override 
  public void injectMembers(AdRequestTask instance) {
    injectGson(instance, gsonProvider.get());
    injectClient(instance, clientProvider.get());
  }

  public static MembersInjector<AdRequestTask> create(
      Provider<Gson> gsonProvider, Provider<OkHttpClient> clientProvider) {
    return new AdRequestTask_MembersInjector(gsonProvider, clientProvider);
  }

  public static void injectGson(AdRequestTask instance, Gson gson) {
    instance.gson = gson;
  }

  @Named("non-cached")
  public static void injectClient(AdRequestTask instance, OkHttpClient client) {
    instance.client = client;
  }
}
