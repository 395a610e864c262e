/*
 * Dagger members injector for RecordPlayTask: injectMembers takes a Gson and then a non-cached
 * OkHttpClient from its providers on each call and stores them through the static inject methods.
 * Those methods write the task's package-private fields directly, so this class has to stay in the
 * task's package.
 */
package com.soldavan.player.placeexchange;

import com.google.gson.Gson;

import dagger.MembersInjector;
import dagger.internal.Provider;

import javax.inject.Named;

import okhttp3.OkHttpClient;

public final class RecordPlayTask_MembersInjector implements MembersInjector<RecordPlayTask> {
  private final Provider<Gson> gsonProvider;

  private final Provider<OkHttpClient> clientProvider;

  private RecordPlayTask_MembersInjector(Provider<Gson> gsonProvider,
      Provider<OkHttpClient> clientProvider) {
    this.gsonProvider = gsonProvider;
    this.clientProvider = clientProvider;
  }

  @Override
  public void injectMembers(RecordPlayTask instance) {
    injectGson(instance, gsonProvider.get());
    injectClient(instance, clientProvider.get());
  }

  public static MembersInjector<RecordPlayTask> create(Provider<Gson> gsonProvider,
      Provider<OkHttpClient> clientProvider) {
    return new RecordPlayTask_MembersInjector(gsonProvider, clientProvider);
  }

  public static void injectGson(RecordPlayTask instance, Gson gson) {
    instance.gson = gson;
  }

  /**
   * Carries the same "non-cached" qualifier as the client field it sets.
   */
  @Named("non-cached")
  public static void injectClient(RecordPlayTask instance, OkHttpClient client) {
    instance.client = client;
  }

}
