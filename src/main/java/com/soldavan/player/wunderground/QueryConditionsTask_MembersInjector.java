package com.soldavan.player.wunderground;

import com.google.gson.Gson;

import dagger.MembersInjector;
import dagger.internal.Provider;

import javax.inject.Named;

import okhttp3.OkHttpClient;

/**
 * Dagger members injector that fills QueryConditionsTask's package-visible gson and client fields.
 * injectMembers takes one value from each provider on every call and assigns it through the static
 * inject methods, which can also be called directly.
 */
public final class QueryConditionsTask_MembersInjector implements MembersInjector<QueryConditionsTask> {
  private final Provider<Gson> gsonProvider;

  private final Provider<OkHttpClient> clientProvider;

  private QueryConditionsTask_MembersInjector(
      Provider<Gson> gsonProvider, Provider<OkHttpClient> clientProvider) {
    this.gsonProvider = gsonProvider;
    this.clientProvider = clientProvider;
  }

  @Override
  public void injectMembers(QueryConditionsTask instance) {
    injectGson(instance, gsonProvider.get());
    injectClient(instance, clientProvider.get());
  }

  public static MembersInjector<QueryConditionsTask> create(
      Provider<Gson> gsonProvider, Provider<OkHttpClient> clientProvider) {
    return new QueryConditionsTask_MembersInjector(gsonProvider, clientProvider);
  }

  public static void injectGson(QueryConditionsTask instance, Gson gson) {
    instance.gson = gson;
  }

  @Named("non-cached")
  public static void injectClient(QueryConditionsTask instance, OkHttpClient client) {
    instance.client = client;
  }
}
