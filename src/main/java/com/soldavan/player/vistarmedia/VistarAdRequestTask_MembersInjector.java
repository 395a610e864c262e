/*
 * Dagger members-injection for VistarAdRequestTask: it fills the gson and client fields of an
 * already constructed task. create wraps the two providers, and injectMembers calls get on each
 * provider every time a task is injected, passing the results to the static inject methods.
 */
package com.soldavan.player.vistarmedia;

import com.google.gson.Gson;

import dagger.MembersInjector;
import dagger.internal.Provider;

import javax.inject.Named;

import okhttp3.OkHttpClient;

public final class VistarAdRequestTask_MembersInjector implements MembersInjector<VistarAdRequestTask> {
  private final Provider<Gson> gsonProvider;

  private final Provider<OkHttpClient> clientProvider;

  private VistarAdRequestTask_MembersInjector(Provider<Gson> gsonProvider,
      Provider<OkHttpClient> clientProvider) {
    this.gsonProvider = gsonProvider;
    this.clientProvider = clientProvider;
  }

  @Override
  public void injectMembers(VistarAdRequestTask instance) {
    // Whether tasks share one Gson or client depends on the providers, since get is called on
    // every injection.
    injectGson(instance, gsonProvider.get());
    injectClient(instance, clientProvider.get());
  }

  public static MembersInjector<VistarAdRequestTask> create(Provider<Gson> gsonProvider,
      Provider<OkHttpClient> clientProvider) {
    return new VistarAdRequestTask_MembersInjector(gsonProvider, clientProvider);
  }

  public static void injectGson(VistarAdRequestTask instance, Gson gson) {
    instance.gson = gson;
  }

  /**
   * The qualifier names the OkHttpClient binding this field takes.
   */
  @Named("non-cached")
  public static void injectClient(VistarAdRequestTask instance, OkHttpClient client) {
    instance.client = client;
  }
}
