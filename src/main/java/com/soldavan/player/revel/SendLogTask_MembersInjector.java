/*
 * Assigns SendLogTask's injected client. create keeps the provider, and injectMembers takes one
 * value from it and writes it into the task's package-private field.
 */
package com.soldavan.player.revel;

import dagger.MembersInjector;
import dagger.internal.Provider;

import javax.inject.Named;

import okhttp3.OkHttpClient;

public final class SendLogTask_MembersInjector implements MembersInjector<SendLogTask> {
  private final Provider<OkHttpClient> clientProvider;

  private SendLogTask_MembersInjector(Provider<OkHttpClient> clientProvider) {
    this.clientProvider = clientProvider;
  }

  public static MembersInjector<SendLogTask> create(Provider<OkHttpClient> clientProvider) {
    return new SendLogTask_MembersInjector(clientProvider);
  }

  @Override
  public void injectMembers(SendLogTask instance) {
    injectClient(instance, clientProvider.get());
  }

  /**
   * The qualifier matches the field and selects the non-cached client.
   */
  @Named("non-cached")
  public static void injectClient(SendLogTask instance, OkHttpClient client) {
    instance.client = client;
  }
}
