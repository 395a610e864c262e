/*
 * Fills the injected connectivityMonitor field of a WebView from a Provider when the WebView
 * constructor asks the network component to inject it.
 */
package com.soldavan.player.view;

import com.soldavan.player.connectivity.ConnectivityMonitor;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class WebView_MembersInjector implements MembersInjector<WebView> {
  private final Provider<ConnectivityMonitor> connectivityMonitorProvider;

  private WebView_MembersInjector(Provider<ConnectivityMonitor> connectivityMonitorProvider) {
    this.connectivityMonitorProvider = connectivityMonitorProvider;
  }

  @Override
  public void injectMembers(WebView instance) {
    // Takes a fresh value from the provider on each injection.
    injectConnectivityMonitor(instance, connectivityMonitorProvider.get());
  }

  public static MembersInjector<WebView> create(
      Provider<ConnectivityMonitor> connectivityMonitorProvider) {
    return new WebView_MembersInjector(connectivityMonitorProvider);
  }

  public static void injectConnectivityMonitor(WebView instance,
      ConnectivityMonitor connectivityMonitor) {
    // Writes the public field directly, so the field must stay non-private.
    instance.connectivityMonitor = connectivityMonitor;
  }
}
