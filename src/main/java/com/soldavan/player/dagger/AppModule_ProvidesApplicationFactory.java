/*
 * Dagger factory for the PlayerApplication binding. Each get() asks the module again and caches
 * nothing. A null from the module ends in a NullPointerException, not a null result. The static
 * providesApplication lets callers skip building a factory instance.
 */
package com.soldavan.player.dagger;

import com.soldavan.player.PlayerApplication;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class AppModule_ProvidesApplicationFactory implements Factory<PlayerApplication> {
  private final AppModule module;

  private AppModule_ProvidesApplicationFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public PlayerApplication get() {
    return providesApplication(module);
  }

  public static AppModule_ProvidesApplicationFactory create(AppModule module) {
    return new AppModule_ProvidesApplicationFactory(module);
  }

  public static PlayerApplication providesApplication(AppModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.providesApplication());
  }
}
