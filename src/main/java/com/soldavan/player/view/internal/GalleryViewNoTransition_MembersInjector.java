/*
 * Dagger members injector that fills the prefs field of a GalleryViewNoTransition with the
 * SharedPreferences from its provider.
 */
package com.soldavan.player.view.internal;

import android.content.SharedPreferences;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class GalleryViewNoTransition_MembersInjector implements MembersInjector<GalleryViewNoTransition> {
  private final Provider<SharedPreferences> prefsProvider;

  private GalleryViewNoTransition_MembersInjector(Provider<SharedPreferences> prefsProvider) {
    this.prefsProvider = prefsProvider;
  }

  @Override
  public void injectMembers(GalleryViewNoTransition instance) {
    // A fresh get() on each injection, so the provider decides whether instances share one
    // SharedPreferences.
    injectPrefs(instance, prefsProvider.get());
  }

  public static MembersInjector<GalleryViewNoTransition> create(
      Provider<SharedPreferences> prefsProvider) {
    return new GalleryViewNoTransition_MembersInjector(prefsProvider);
  }

  /**
   * Static so callers can inject directly; it writes the field, so prefs must not be private.
   */
  public static void injectPrefs(GalleryViewNoTransition instance, SharedPreferences prefs) {
    instance.prefs = prefs;
  }
}
