/*
 * Builds the ConnectivityMonitor binding from two upstream providers: get() resolves the
 * application and the ConnectivityManager, hands both to AppModule.providesConnectivityMonitor,
 * and throws if the result is null. The factory keeps no instance, and the module creates a new
 * monitor on each call, so each get() yields a fresh monitor unless a caching provider wraps this
 * factory.
 */
package com.soldavan.player.dagger;

import android.net.ConnectivityManager;

import com.soldavan.player.PlayerApplication;
import com.soldavan.player.connectivity.ConnectivityMonitor;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class AppModule_ProvidesConnectivityMonitorFactory implements Factory<ConnectivityMonitor> {
  private final AppModule module;

  private final Provider<PlayerApplication> appProvider;

  private final Provider<ConnectivityManager> connectivityManagerProvider;

  private AppModule_ProvidesConnectivityMonitorFactory(AppModule module,
      Provider<PlayerApplication> appProvider,
      Provider<ConnectivityManager> connectivityManagerProvider) {
    this.module = module;
    this.appProvider = appProvider;
    this.connectivityManagerProvider = connectivityManagerProvider;
  }

  @Override
  public ConnectivityMonitor get() {
    // The application is resolved first, then the manager; both are fetched before the module is
    // called, so a failure in either provider surfaces before any monitor is created.
    return providesConnectivityMonitor(module, appProvider.get(), connectivityManagerProvider.get());
  }

  public static AppModule_ProvidesConnectivityMonitorFactory create(AppModule module,
      Provider<PlayerApplication> appProvider,
      Provider<ConnectivityManager> connectivityManagerProvider) {
    return new AppModule_ProvidesConnectivityMonitorFactory(module, appProvider, connectivityManagerProvider);
  }

  public static ConnectivityMonitor providesConnectivityMonitor(AppModule instance,
      PlayerApplication app, ConnectivityManager connectivityManager) {
    return Preconditions.checkNotNullFromProvides(instance.providesConnectivityMonitor(app, connectivityManager));
  }
}
