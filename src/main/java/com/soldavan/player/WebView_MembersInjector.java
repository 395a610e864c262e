/*
 * A Dagger `MembersInjector` that sets `WebView`'s public `connectivityMonitor` field from a
 * provider; the constructor's `inject` call relies on it.
 */
package com.soldavan.player;

import com.soldavan.player.connectivity.ConnectivityMonitor;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class WebView_MembersInjector implements MembersInjector<WebView> {
  private final Provider<ConnectivityMonitor> connectivityMonitorProvider;

  public WebView_MembersInjector(Provider<ConnectivityMonitor> connectivityMonitorProvider) {
    this.connectivityMonitorProvider = connectivityMonitorProvider;
  }

  public static MembersInjector<WebView> create(
      Provider<ConnectivityMonitor> connectivityMonitorProvider) {
    return new WebView_MembersInjector(connectivityMonitorProvider);
  }

  @Override
  public void injectMembers(WebView instance) {
    // Calls the provider once per injected instance, so each `WebView` gets whatever instance the
    // provider returns for that call.
    injectConnectivityMonitor(instance, connectivityMonitorProvider.get());
  }

  public static void injectConnectivityMonitor(WebView instance,
      ConnectivityMonitor connectivityMonitor) {
    instance.connectivityMonitor = connectivityMonitor;
  }
}
