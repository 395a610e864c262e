/*
 * Dagger factory for NetModule's dispatcher. Each get() calls the module method again, and the
 * factory itself stores only the module. A null from the module throws a NullPointerException.
 */
package com.soldavan.player.dagger;

import okhttp3.Dispatcher;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class NetModule_ProvideDispatcherFactory implements Factory<Dispatcher> {
  private final NetModule module;

  private NetModule_ProvideDispatcherFactory(NetModule module) {
    this.module = module;
  }

  @Override
  public Dispatcher get() {
    return provideDispatcher(module);
  }

  public static NetModule_ProvideDispatcherFactory create(NetModule module) {
    return new NetModule_ProvideDispatcherFactory(module);
  }

  public static Dispatcher provideDispatcher(NetModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideDispatcher());
  }
}
