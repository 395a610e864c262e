/*
 * Sets the prefs field of a GalleryViewNoTransition from a Provider of SharedPreferences for the
 * dagger graph. create and the constructor only keep the provider; injectMembers asks it for a
 * value on every call and hands that value to injectPrefs.
 */
package com.soldavan.player;

import android.content.SharedPreferences;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class GalleryViewNoTransition_MembersInjector
    implements MembersInjector<GalleryViewNoTransition> {
  private final Provider<SharedPreferences> prefsProvider;

  public GalleryViewNoTransition_MembersInjector(Provider<SharedPreferences> prefsProvider) {
    this.prefsProvider = prefsProvider;
  }

  public static MembersInjector<GalleryViewNoTransition> create(
      Provider<SharedPreferences> prefsProvider) {
    return new GalleryViewNoTransition_MembersInjector(prefsProvider);
  }

  @Override
  public void injectMembers(GalleryViewNoTransition instance) {
    injectPrefs(instance, prefsProvider.get());
  }

  /**
   * Writes the field directly, so prefs must stay non-private and in this package.
   */
  public static void injectPrefs(GalleryViewNoTransition instance, SharedPreferences prefs) {
    instance.prefs = prefs;
  }
}
