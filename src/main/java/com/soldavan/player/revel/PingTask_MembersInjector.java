/*
 * Fills PingTask's two injected fields. create stores the providers, and injectMembers takes one
 * value from each and assigns it directly to the package-private fields through the static inject
 * methods.
 */
package com.soldavan.player.revel;

import android.content.SharedPreferences;

import dagger.MembersInjector;
import dagger.internal.Provider;

import javax.inject.Named;

import okhttp3.OkHttpClient;

public final class PingTask_MembersInjector implements MembersInjector<PingTask> {
  private final Provider<OkHttpClient> clientProvider;

  private final Provider<SharedPreferences> prefsProvider;

  private PingTask_MembersInjector(
      Provider<OkHttpClient> clientProvider, Provider<SharedPreferences> prefsProvider) {
    this.clientProvider = clientProvider;
    this.prefsProvider = prefsProvider;
  }

  public static MembersInjector<PingTask> create(
      Provider<OkHttpClient> clientProvider, Provider<SharedPreferences> prefsProvider) {
    return new PingTask_MembersInjector(clientProvider, prefsProvider);
  }

  @Override
  public void injectMembers(PingTask instance) {
    // The client set here is the one PingTask's constructor then copies with a compression
    // interceptor added.
    injectClient(instance, clientProvider.get());
    injectPrefs(instance, prefsProvider.get());
  }

  /**
   * The qualifier matches the field and selects the non-cached client.
   */
  @Named("non-cached")
  public static void injectClient(PingTask instance, OkHttpClient client) {
    instance.client = client;
  }

  public static void injectPrefs(PingTask instance, SharedPreferences prefs) {
    instance.prefs = prefs;
  }
}
