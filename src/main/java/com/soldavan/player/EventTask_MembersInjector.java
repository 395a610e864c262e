package com.soldavan.player;

import dagger.MembersInjector;
import dagger.internal.Provider;

import javax.inject.Named;

import okhttp3.OkHttpClient;

/**
 * Dagger members injector that assigns the non-cached OkHttpClient. EventTask.client must stay
 * non-private for this.
 */
public final class EventTask_MembersInjector implements MembersInjector<EventTask> {
  private final Provider<OkHttpClient> clientProvider;

  private EventTask_MembersInjector(Provider<OkHttpClient> clientProvider) {
    this.clientProvider = clientProvider;
  }

  public static MembersInjector<EventTask> create(Provider<OkHttpClient> clientProvider) {
    return new EventTask_MembersInjector(clientProvider);
  }

  @Override
  public void injectMembers(EventTask instance) {
    injectClient(instance, clientProvider.get());
  }

  @Named("non-cached")
  public static void injectClient(EventTask instance, OkHttpClient client) {
    instance.client = client;
  }
}
