/*
 * Dagger members injector that fills the two @Inject fields of PlaceExchangeAdRequestTask, Gson
 * first and then the non-cached OkHttpClient. It takes a value from each provider on every
 * injectMembers call. The static inject methods write the package-private fields directly, which
 * works only because this class shares the task's package.
 */
package com.soldavan.player.placeexchange;

import com.google.gson.Gson;

import dagger.MembersInjector;
import dagger.internal.Provider;

import javax.inject.Named;

import okhttp3.OkHttpClient;

public final class PlaceExchangeAdRequestTask_MembersInjector implements MembersInjector<PlaceExchangeAdRequestTask> {
  private final Provider<Gson> gsonProvider;

  private final Provider<OkHttpClient> clientProvider;

  private PlaceExchangeAdRequestTask_MembersInjector(Provider<Gson> gsonProvider,
      Provider<OkHttpClient> clientProvider) {
    this.gsonProvider = gsonProvider;
    this.clientProvider = clientProvider;
  }

  @Override
  public void injectMembers(PlaceExchangeAdRequestTask instance) {
    injectGson(instance, gsonProvider.get());
    injectClient(instance, clientProvider.get());
  }

  public static MembersInjector<PlaceExchangeAdRequestTask> create(Provider<Gson> gsonProvider,
      Provider<OkHttpClient> clientProvider) {
    return new PlaceExchangeAdRequestTask_MembersInjector(gsonProvider, clientProvider);
  }

  public static void injectGson(PlaceExchangeAdRequestTask instance, Gson gson) {
    instance.gson = gson;
  }

  /**
   * Carries the same "non-cached" qualifier as the client field it sets.
   */
  @Named("non-cached")
  public static void injectClient(PlaceExchangeAdRequestTask instance, OkHttpClient client) {
    instance.client = client;
  }

}
