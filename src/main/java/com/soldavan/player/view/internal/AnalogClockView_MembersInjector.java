/*
 * Sets the controller field of an AnalogClockView from a provider. create wraps the provider. Each
 * injectMembers call asks the provider for a Controller and stores it through injectController,
 * which writes the package-private field directly.
 */
package com.soldavan.player.view.internal;

import com.soldavan.player.api.Controller;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class AnalogClockView_MembersInjector implements MembersInjector<AnalogClockView> {
  private final Provider<Controller> controllerProvider;

  private AnalogClockView_MembersInjector(Provider<Controller> controllerProvider) {
    this.controllerProvider = controllerProvider;
  }

  @Override
  public void injectMembers(AnalogClockView instance) {
    injectController(instance, controllerProvider.get());
  }

  public static MembersInjector<AnalogClockView> create(Provider<Controller> controllerProvider) {
    return new AnalogClockView_MembersInjector(controllerProvider);
  }

  public static void injectController(AnalogClockView instance, Controller controller) {
    instance.controller = controller;
  }
}
