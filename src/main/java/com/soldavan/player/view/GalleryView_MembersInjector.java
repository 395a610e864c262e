/*
 * Supplies GalleryView's prefs field: create wraps a SharedPreferences provider, and each
 * injectMembers call takes a value from it and assigns it through injectPrefs, which can also be
 * called directly with a given instance.
 */
package com.soldavan.player.view;

import android.content.SharedPreferences;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class GalleryView_MembersInjector implements MembersInjector<GalleryView> {
  private final Provider<SharedPreferences> prefsProvider;

  private GalleryView_MembersInjector(Provider<SharedPreferences> prefsProvider) {
    this.prefsProvider = prefsProvider;
  }

  @Override
  public void injectMembers(GalleryView instance) {
    injectPrefs(instance, prefsProvider.get());
  }

  public static MembersInjector<GalleryView> create(
      Provider<SharedPreferences> prefsProvider) {
    return new GalleryView_MembersInjector(prefsProvider);
  }

  public static void injectPrefs(GalleryView instance, SharedPreferences prefs) {
    instance.prefs = prefs;
  }
}
