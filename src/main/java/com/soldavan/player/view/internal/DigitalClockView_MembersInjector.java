/*
 * Dagger members injector: injectMembers takes a Controller from the provider and assigns it to
 * the view through the static injectController.
 */
package com.soldavan.player.view.internal;

import com.soldavan.player.api.Controller;

import dagger.MembersInjector;
import dagger.internal.Provider;

/**
 * Fills DigitalClockView's package-private controller field, which is why this class is in the
 * same package.
 */
public final class DigitalClockView_MembersInjector implements MembersInjector<DigitalClockView> {
  private final Provider<Controller> controllerProvider;

  private DigitalClockView_MembersInjector(Provider<Controller> controllerProvider) {
    this.controllerProvider = controllerProvider;
  }

  @Override
  public void injectMembers(DigitalClockView instance) {
    // The provider is asked on each call, so every injected view gets whatever it returns at that
    // moment.
    injectController(instance, controllerProvider.get());
  }

  /**
   * The only way to build one, since the constructor is private.
   */
  public static MembersInjector<DigitalClockView> create(Provider<Controller> controllerProvider) {
    return new DigitalClockView_MembersInjector(controllerProvider);
  }

  public static void injectController(DigitalClockView instance, Controller controller) {
    instance.controller = controller;
  }
}
