/*
 * Dagger members injector for GalleryView: injectMembers asks the provider for a SharedPreferences
 * on each call and assigns it to the view's prefs field through injectPrefs. Callers can also call
 * injectPrefs directly with an instance they already have.
 */
package com.soldavan.player;

import android.content.SharedPreferences;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class GalleryView_MembersInjector implements MembersInjector<GalleryView> {
  private final Provider<SharedPreferences> prefsProvider;

  public GalleryView_MembersInjector(Provider<SharedPreferences> prefsProvider) {
    this.prefsProvider = prefsProvider;
  }

  public static MembersInjector<GalleryView> create(
      Provider<SharedPreferences> prefsProvider) {
    return new GalleryView_MembersInjector(
        prefsProvider);
  }

  @Override
  public void injectMembers(GalleryView instance) {
    injectPrefs(instance, prefsProvider.get());
  }

  public static void injectPrefs(GalleryView instance, SharedPreferences prefs) {
    instance.prefs = prefs;
  }
}
