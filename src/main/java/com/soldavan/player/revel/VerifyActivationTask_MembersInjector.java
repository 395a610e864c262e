/*
 * Assigns VerifyActivationTask's injected client. create keeps the provider, and injectMembers
 * takes one value from it and writes it straight into the task's package-private field.
 */
package com.soldavan.player.revel;

import dagger.MembersInjector;
import dagger.internal.Provider;

import javax.inject.Named;

import okhttp3.OkHttpClient;

public final class VerifyActivationTask_MembersInjector implements MembersInjector<VerifyActivationTask> {
  private final Provider<OkHttpClient> httpClientProvider;

  private VerifyActivationTask_MembersInjector(Provider<OkHttpClient> httpClientProvider) {
    this.httpClientProvider = httpClientProvider;
  }

  public static MembersInjector<VerifyActivationTask> create(
      Provider<OkHttpClient> httpClientProvider) {
    return new VerifyActivationTask_MembersInjector(httpClientProvider);
  }

  @Override
  public void injectMembers(VerifyActivationTask instance) {
    injectHttpClient(instance, httpClientProvider.get());
  }

  /**
   * The qualifier matches the task's field and selects the non-cached client binding.
   */
  @Named("non-cached")
  public static void injectHttpClient(VerifyActivationTask instance, OkHttpClient httpClient) {
    instance.httpClient = httpClient;
  }
}
