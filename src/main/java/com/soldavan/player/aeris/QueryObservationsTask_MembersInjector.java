/*
 * Fills a QueryObservationsTask's gson and client fields from two Providers. injectMembers asks
 * each Provider for a value on every call and passes both to the static injectors, which assign
 * the package-private fields directly, so those fields can't be made private without breaking this
 * class.
 */
package com.soldavan.player.aeris;

import com.google.gson.Gson;

import dagger.MembersInjector;
import dagger.internal.Provider;

import javax.inject.Named;

import okhttp3.OkHttpClient;

public final class QueryObservationsTask_MembersInjector implements MembersInjector<QueryObservationsTask> {
  private final Provider<Gson> gsonProvider;

  private final Provider<OkHttpClient> clientProvider;

  private QueryObservationsTask_MembersInjector(
      Provider<Gson> gsonProvider, Provider<OkHttpClient> clientProvider) {
    this.gsonProvider = gsonProvider;
    this.clientProvider = clientProvider;
  }

  public static MembersInjector<QueryObservationsTask> create(
      Provider<Gson> gsonProvider, Provider<OkHttpClient> clientProvider) {
    return new QueryObservationsTask_MembersInjector(gsonProvider, clientProvider);
  }

  @Override
  public void injectMembers(QueryObservationsTask instance) {
    injectGson(instance, gsonProvider.get());
    injectClient(instance, clientProvider.get());
  }

  public static void injectGson(QueryObservationsTask instance, Gson gson) {
    instance.gson = gson;
  }

  /**
   * The qualifier matches the one on the client field.
   */
  @Named("non-cached")
  public static void injectClient(QueryObservationsTask instance, OkHttpClient client) {
    instance.client = client;
  }
}
