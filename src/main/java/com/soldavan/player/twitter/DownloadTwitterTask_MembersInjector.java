/*
 * Sets DownloadTwitterTask's package-visible gson and client fields from two providers. create()
 * builds one injector, and each injectMembers call asks both providers for a value and assigns it.
 * The static inject methods only do the assignment, so values can also be passed in directly. The
 * client provider carries no qualifier here, so which client arrives depends on the providers
 * given to create().
 */
package com.soldavan.player.twitter;

import com.google.gson.Gson;

import dagger.MembersInjector;
import dagger.internal.Provider;

import javax.inject.Named;

import okhttp3.OkHttpClient;

public final class DownloadTwitterTask_MembersInjector
    implements MembersInjector<DownloadTwitterTask> {
  private final Provider<Gson> gsonProvider;

  private final Provider<OkHttpClient> clientProvider;

  private DownloadTwitterTask_MembersInjector(
      Provider<Gson> gsonProvider, Provider<OkHttpClient> clientProvider) {
    this.gsonProvider = gsonProvider;
    this.clientProvider = clientProvider;
  }

  @Override
  public void injectMembers(DownloadTwitterTask instance) {
    DownloadTwitterTask_MembersInjector.injectGson(instance, gsonProvider.get());
    DownloadTwitterTask_MembersInjector.injectClient(instance, clientProvider.get());
  }

  public static MembersInjector<DownloadTwitterTask> create(
      Provider<Gson> gsonProvider, Provider<OkHttpClient> clientProvider) {
    return new DownloadTwitterTask_MembersInjector(gsonProvider, clientProvider);
  }

  public static void injectGson(DownloadTwitterTask instance, Gson gson) {
    instance.gson = gson;
  }

  @Named("non-cached")
  public static void injectClient(DownloadTwitterTask instance, OkHttpClient client) {
    instance.client = client;
  }
}
