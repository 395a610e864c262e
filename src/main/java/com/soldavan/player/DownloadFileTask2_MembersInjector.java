/*
 * Puts the "cached" OkHttpClient into a DownloadFileTask2 instance by writing its package-visible
 * client field. create wraps a provider, and injectMembers takes one client from it and passes it
 * to injectClient.
 */
package com.soldavan.player;

import dagger.MembersInjector;
import dagger.internal.Provider;

import javax.inject.Named;

import okhttp3.OkHttpClient;

public final class DownloadFileTask2_MembersInjector implements MembersInjector<DownloadFileTask2> {
  private final Provider<OkHttpClient> clientProvider;

  private DownloadFileTask2_MembersInjector(Provider<OkHttpClient> clientProvider) {
    this.clientProvider = clientProvider;
  }

  @Override
  public void injectMembers(DownloadFileTask2 instance) {
    // A client is requested from the provider on every injection.
    injectClient(instance, clientProvider.get());
  }

  public static MembersInjector<DownloadFileTask2> create(Provider<OkHttpClient> clientProvider) {
    return new DownloadFileTask2_MembersInjector(clientProvider);
  }

  @Named("cached")
  public static void injectClient(DownloadFileTask2 instance, OkHttpClient client) {
    instance.client = client;
  }
}
