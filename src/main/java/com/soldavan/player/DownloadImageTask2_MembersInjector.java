/*
 * Dagger members injector. create() keeps two providers; injectMembers() takes one client from
 * each and assigns it through the static inject methods, the non-cached one first.
 */
package com.soldavan.player;

import dagger.MembersInjector;
import dagger.internal.Provider;

import javax.inject.Named;

import okhttp3.OkHttpClient;

/**
 * Assigns the cached and the non-cached OkHttpClient to DownloadImageTask2's package-visible fields.
 */
public final class DownloadImageTask2_MembersInjector implements MembersInjector<DownloadImageTask2> {
  private final Provider<OkHttpClient> httpClientNonCachedProvider;
  private final Provider<OkHttpClient> httpClientProvider;

  /**
   * Private: instances come only from create().
   */
  private DownloadImageTask2_MembersInjector(Provider<OkHttpClient> httpClientNonCachedProvider,
      Provider<OkHttpClient> httpClientProvider) {
    this.httpClientNonCachedProvider = httpClientNonCachedProvider;
    this.httpClientProvider = httpClientProvider;
  }

  @Override
  public void injectMembers(DownloadImageTask2 instance) {
    // Each call asks the provider again, so whether the same client is shared depends on how the
    // provider is bound.
    injectHttpClientNonCached(instance, httpClientNonCachedProvider.get());
    injectHttpClient(instance, httpClientProvider.get());
  }

  public static MembersInjector<DownloadImageTask2> create(
      Provider<OkHttpClient> httpClientNonCachedProvider, Provider<OkHttpClient> httpClientProvider) {
    return new DownloadImageTask2_MembersInjector(httpClientNonCachedProvider, httpClientProvider);
  }

  /**
   * The static setters can also be called directly with any client; they overwrite the field
   * without checks.
   */
  @Named("non-cached")
  public static void injectHttpClientNonCached(DownloadImageTask2 instance, OkHttpClient httpClientNonCached) {
    instance.httpClientNonCached = httpClientNonCached;
  }

  @Named("cached")
  public static void injectHttpClient(DownloadImageTask2 instance, OkHttpClient httpClient) {
    instance.httpClient = httpClient;
  }
}
