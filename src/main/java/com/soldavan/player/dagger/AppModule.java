/*
 * Supplies app-wide objects to Dagger: the application itself, its default shared preferences,
 * Cognito credentials, a blocking executor, the connectivity service, a connectivity monitor built
 * on that service, and the controller. Every method is marked @Singleton, so within one component
 * each object is built at most once. The monitor depends on the ConnectivityManager provided here,
 * which in turn depends on the application, so Dagger resolves them in that order.
 */
package com.soldavan.player.dagger;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.soldavan.player.BlockingThreadPoolExecutor;
import com.soldavan.player.PlayerApplication;
import com.soldavan.player.api.Controller;
import com.soldavan.player.connectivity.ConnectivityMonitor;

import dagger.Provides;

import javax.inject.Singleton;

@dagger.Module
public class AppModule {
  /**
   * Set once in the constructor; providers read the application either through this field or
   * through the injected app parameter.
   */
  final PlayerApplication mApp;

  public AppModule(PlayerApplication mApp) {
    this.mApp = mApp;
  }

  @Provides @Singleton
  PlayerApplication providesApplication() {
    return mApp;
  }

  @Provides @Singleton
  SharedPreferences providesSharedPreferences() {
    return PreferenceManager.getDefaultSharedPreferences(mApp);
  }

  @Provides @Singleton
  CognitoCachingCredentialsProvider providesCognitoCachingCredentials() {
    // The provider keeps its credentials in a cache, and the singleton scope makes the whole app
    // share one provider and so one cache.
    CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
        mApp.getApplicationContext(),
        "us-east-1:IDENTITY_POOL_ID_PLACEHOLDER", // Identity pool ID
        Regions.US_EAST_1 // Region
    );

    return credentialsProvider;
  }

  @Provides @Singleton
  BlockingThreadPoolExecutor providesBlockingThreadPoolExecutor() {
    return new BlockingThreadPoolExecutor();
  }

  @Provides @Singleton
  ConnectivityManager providesConnectivityManager(PlayerApplication app) {
    return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
  }

  @Provides @Singleton
  ConnectivityMonitor providesConnectivityMonitor(PlayerApplication app, ConnectivityManager connectivityManager) {
    return ConnectivityMonitor.getInstance(app.getApplicationContext(), connectivityManager);
  }

  @Provides @Singleton
  Controller providesController(PlayerApplication app) {
    return PlayerApplication.Controller.get();
  }

}
