/*
 * Supplies DownloadFeedTask2 with its OkHttp client. create wraps a provider; each injectMembers
 * call takes a client from that provider and passes it to injectClient, which writes the
 * package-visible client field directly. Callers can also use injectClient to assign a client by
 * hand.
 */
package com.soldavan.player.rss;

import dagger.MembersInjector;
import dagger.internal.Provider;

import javax.inject.Named;

import okhttp3.OkHttpClient;

public final class DownloadFeedTask2_MembersInjector implements MembersInjector<DownloadFeedTask2> {
  private final Provider<OkHttpClient> clientProvider;

  private DownloadFeedTask2_MembersInjector(Provider<OkHttpClient> clientProvider) {
    this.clientProvider = clientProvider;
  }

  @Override
  public void injectMembers(DownloadFeedTask2 instance) {
    injectClient(instance, clientProvider.get());
  }

  public static MembersInjector<DownloadFeedTask2> create(Provider<OkHttpClient> clientProvider) {
    return new DownloadFeedTask2_MembersInjector(clientProvider);
  }

  @Named("cached")
  public static void injectClient(DownloadFeedTask2 instance, OkHttpClient client) {
    instance.client = client;
  }
}
