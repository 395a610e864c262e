/*
 * Supplies the Controller binding: get() resolves the application from appProvider, passes it to
 * AppModule.providesController, and throws if that returns null.
 */
package com.soldavan.player.dagger;

import com.soldavan.player.PlayerApplication;
import com.soldavan.player.api.Controller;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class AppModule_ProvidesControllerFactory implements Factory<Controller> {
  private final AppModule module;

  private final Provider<PlayerApplication> appProvider;

  private AppModule_ProvidesControllerFactory(AppModule module,
      Provider<PlayerApplication> appProvider) {
    this.module = module;
    this.appProvider = appProvider;
  }

  @Override
  public Controller get() {
    // The module's result comes from PlayerApplication.Controller.get(), so whatever that returns
    // at the moment of this call is the value handed out, provided it is not null.
    return providesController(module, appProvider.get());
  }

  public static AppModule_ProvidesControllerFactory create(AppModule module,
      Provider<PlayerApplication> appProvider) {
    return new AppModule_ProvidesControllerFactory(module, appProvider);
  }

  public static Controller providesController(AppModule instance, PlayerApplication app) {
    return Preconditions.checkNotNullFromProvides(instance.providesController(app));
  }
}
