/*
 * Dagger member injector that fills RealTimeClockView's controller field from a Provider.
 */
package com.soldavan.player;

import com.soldavan.player.api.Controller;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class RealTimeClockView_MembersInjector implements MembersInjector<RealTimeClockView> {
  private final Provider<Controller> controllerProvider;

  public RealTimeClockView_MembersInjector(Provider<Controller> controllerProvider) {
    this.controllerProvider = controllerProvider;
  }

  public static MembersInjector<RealTimeClockView> create(Provider<Controller> controllerProvider) {
    return new RealTimeClockView_MembersInjector(controllerProvider);
  }

  @Override
  public void injectMembers(RealTimeClockView instance) {
    // A Controller is requested from the provider on every call, so each injected view gets
    // whatever the provider returns at that moment.
    injectController(instance, controllerProvider.get());
  }

  public static void injectController(RealTimeClockView instance, Controller controller) {
    // Direct field assignment works because the field is package-private and this class shares its
    // package.
    instance.controller = controller;
  }
}
