/*
 * Dagger members injector that fills RealTimeClockView's controller field. create wraps a Provider
 * of Controller, and injectMembers asks that provider for a Controller on each call and hands it
 * to injectController.
 */
package com.soldavan.player.view.internal;

import com.soldavan.player.api.Controller;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class RealTimeClockView_MembersInjector implements
    MembersInjector<RealTimeClockView> {
  private final Provider<Controller> controllerProvider;

  private RealTimeClockView_MembersInjector(Provider<Controller> controllerProvider) {  
    this.controllerProvider = controllerProvider;
  }

  @Override
  public void injectMembers(RealTimeClockView instance) {  
    // The provider is queried once per injected instance.
    injectController(instance, controllerProvider.get());
  }

  public static MembersInjector<RealTimeClockView> create(
      Provider<Controller> controllerProvider) {  
    return new RealTimeClockView_MembersInjector(controllerProvider);
  }

  /**
   * Static so the field can be set without an injector instance; it writes the package-private
   * field directly.
   */
  public static void injectController(RealTimeClockView instance, Controller controller) {  
    instance.controller = controller;
  }
}
