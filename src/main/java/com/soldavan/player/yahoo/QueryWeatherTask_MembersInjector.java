/*
 * Dagger members injector that sets QueryWeatherTask's package-visible httpClient from a provider.
 * injectMembers asks the provider for a fresh value on every call, and the static injectHttpClient
 * does the assignment that can also be called directly.
 */
package com.soldavan.player.yahoo;

import dagger.MembersInjector;
import dagger.internal.Provider;

import javax.inject.Named;

import okhttp3.OkHttpClient;

public final class QueryWeatherTask_MembersInjector implements MembersInjector<QueryWeatherTask> {
  private final Provider<OkHttpClient> httpClientProvider;

  private QueryWeatherTask_MembersInjector(Provider<OkHttpClient> httpClientProvider) {
    this.httpClientProvider = httpClientProvider;
  }

  @Override
  public void injectMembers(QueryWeatherTask instance) {
    injectHttpClient(instance, httpClientProvider.get());
  }

  public static MembersInjector<QueryWeatherTask> create(Provider<OkHttpClient> httpClientProvider) {
    return new QueryWeatherTask_MembersInjector(httpClientProvider);
  }

  /**
   * Matches the field's "non-cached" qualifier.
   */
  @Named("non-cached")
  public static void injectHttpClient(QueryWeatherTask instance, OkHttpClient httpClient) {
    instance.httpClient = httpClient;
  }
}
