/*
 * Assigns PingWithTypeTask's single injected client. create keeps the provider, and injectMembers
 * takes one value from it and writes it into the task's package-private field.
 */
package com.soldavan.player.revel;

import dagger.MembersInjector;
import dagger.internal.Provider;

import javax.inject.Named;

import okhttp3.OkHttpClient;

public final class PingWithTypeTask_MembersInjector implements MembersInjector<PingWithTypeTask> {
  private final Provider<OkHttpClient> clientProvider;

  private PingWithTypeTask_MembersInjector(Provider<OkHttpClient> clientProvider) {
    this.clientProvider = clientProvider;
  }

  public static MembersInjector<PingWithTypeTask> create(Provider<OkHttpClient> clientProvider) {
    return new PingWithTypeTask_MembersInjector(clientProvider);
  }

  @Override
  public void injectMembers(PingWithTypeTask instance) {
    injectClient(instance, clientProvider.get());
  }

  /**
   * The qualifier matches the field and selects the non-cached client.
   */
  @Named("non-cached")
  public static void injectClient(PingWithTypeTask instance, OkHttpClient client) {
    instance.client = client;
  }
}
