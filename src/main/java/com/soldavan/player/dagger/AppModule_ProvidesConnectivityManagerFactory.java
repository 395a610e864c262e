/*
 * Builds the ConnectivityManager binding: get() first resolves the PlayerApplication from
 * appProvider, then asks AppModule for the system service, and throws if the module returned null.
 */
package com.soldavan.player.dagger;

import android.net.ConnectivityManager;

import com.soldavan.player.PlayerApplication;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class AppModule_ProvidesConnectivityManagerFactory implements Factory<ConnectivityManager> {
  private final AppModule module;

  // Read on each get() rather than at construction, so the application binding is requested only
  // when a manager is actually needed.
  private final Provider<PlayerApplication> appProvider;

  private AppModule_ProvidesConnectivityManagerFactory(AppModule module,
      Provider<PlayerApplication> appProvider) {
    this.module = module;
    this.appProvider = appProvider;
  }

  @Override
  public ConnectivityManager get() {
    return providesConnectivityManager(module, appProvider.get());
  }

  public static AppModule_ProvidesConnectivityManagerFactory create(AppModule module,
      Provider<PlayerApplication> appProvider) {
    return new AppModule_ProvidesConnectivityManagerFactory(module, appProvider);
  }

  public static ConnectivityManager providesConnectivityManager(AppModule instance,
      PlayerApplication app) {
    return Preconditions.checkNotNullFromProvides(instance.providesConnectivityManager(app));
  }
}
