/*
 * Dagger members injector that fills the okHttpClient field of the view: create wraps a provider,
 * and each injectMembers call fetches one client from it and assigns it through
 * injectOkHttpClient.
 */
package com.soldavan.player.videoview;

import dagger.MembersInjector;
import dagger.internal.Provider;

import javax.inject.Named;

import okhttp3.OkHttpClient;

public final class ExoPlayerVideoView2_MembersInjector implements MembersInjector<ExoPlayerVideoView2> {
  private final Provider<OkHttpClient> okHttpClientProvider;

  private ExoPlayerVideoView2_MembersInjector(Provider<OkHttpClient> okHttpClientProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
  }

  @Override
  public void injectMembers(ExoPlayerVideoView2 instance) {
    injectOkHttpClient(instance, okHttpClientProvider.get());
  }

  public static MembersInjector<ExoPlayerVideoView2> create(
      Provider<OkHttpClient> okHttpClientProvider) {
    return new ExoPlayerVideoView2_MembersInjector(okHttpClientProvider);
  }

  /**
   * Writes the field directly, so okHttpClient must stay visible within the package.
   */
  @Named("non-cached")
  public static void injectOkHttpClient(ExoPlayerVideoView2 instance, OkHttpClient okHttpClient) {
    instance.okHttpClient = okHttpClient;
  }
}
