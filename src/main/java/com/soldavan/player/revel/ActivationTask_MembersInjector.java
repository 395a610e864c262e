/*
 * Sets ActivationTask's two injected fields from providers. create wraps the providers, and
 * injectMembers calls get on each one for every task and writes the result straight into the
 * task's package-private fields.
 */
package com.soldavan.player.revel;

import com.google.gson.Gson;

import dagger.MembersInjector;
import dagger.internal.Provider;

import javax.inject.Named;

import okhttp3.OkHttpClient;

public final class ActivationTask_MembersInjector implements MembersInjector<ActivationTask> {
  private final Provider<OkHttpClient> httpClientProvider;

  private final Provider<Gson> gsonProvider;

  private ActivationTask_MembersInjector(
      Provider<OkHttpClient> httpClientProvider, Provider<Gson> gsonProvider) {
    this.httpClientProvider = httpClientProvider;
    this.gsonProvider = gsonProvider;
  }

  public static MembersInjector<ActivationTask> create(
      Provider<OkHttpClient> httpClientProvider, Provider<Gson> gsonProvider) {
    return new ActivationTask_MembersInjector(httpClientProvider, gsonProvider);
  }

  @Override
  public void injectMembers(ActivationTask instance) {
    // get runs on every injection, so whether tasks share one client or one Gson depends on how
    // each binding is scoped.
    injectHttpClient(instance, httpClientProvider.get());
    injectGson(instance, gsonProvider.get());
  }

  /**
   * The qualifier matches the one on the task's field and selects the non-cached client binding.
   */
  @Named("non-cached")
  public static void injectHttpClient(ActivationTask instance, OkHttpClient httpClient) {
    instance.httpClient = httpClient;
  }

  public static void injectGson(ActivationTask instance, Gson gson) {
    instance.gson = gson;
  }
}
