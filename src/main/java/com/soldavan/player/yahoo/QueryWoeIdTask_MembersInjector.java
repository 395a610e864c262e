package com.soldavan.player.yahoo;

import dagger.MembersInjector;
import dagger.internal.Provider;

import javax.inject.Named;

import okhttp3.OkHttpClient;

/**
 * Dagger members injector that sets QueryWoeIdTask's package-visible httpClient from a provider.
 * injectMembers asks the provider for a value on every call, and the static injectHttpClient does
 * the assignment that can also be called directly.
 */
public final class QueryWoeIdTask_MembersInjector implements MembersInjector<QueryWoeIdTask> {
  private final Provider<OkHttpClient> httpClientProvider;

  private QueryWoeIdTask_MembersInjector(Provider<OkHttpClient> httpClientProvider) {
    this.httpClientProvider = httpClientProvider;
  }

  @Override
  public void injectMembers(QueryWoeIdTask instance) {
    injectHttpClient(instance, httpClientProvider.get());
  }

  public static MembersInjector<QueryWoeIdTask> create(Provider<OkHttpClient> httpClientProvider) {
    return new QueryWoeIdTask_MembersInjector(httpClientProvider);
  }

  /**
   * Matches the field's "cached" qualifier, unlike the other tasks, which use the non-cached
   * client.
   */
  @Named("cached")
  public static void injectHttpClient(QueryWoeIdTask instance, OkHttpClient httpClient) {
    instance.httpClient = httpClient;
  }
}
