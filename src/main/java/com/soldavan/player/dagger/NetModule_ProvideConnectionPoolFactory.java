/*
 * Dagger factory for NetModule's connection pool. Each get() calls the module method again, and
 * the factory keeps no instance of its own. A null from the module throws a NullPointerException.
 */
package com.soldavan.player.dagger;

import okhttp3.ConnectionPool;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class NetModule_ProvideConnectionPoolFactory implements Factory<ConnectionPool> {
  private final NetModule module;

  private NetModule_ProvideConnectionPoolFactory(NetModule module) {
    this.module = module;
  }

  @Override
  public ConnectionPool get() {
    return provideConnectionPool(module);
  }

  public static NetModule_ProvideConnectionPoolFactory create(NetModule module) {
    return new NetModule_ProvideConnectionPoolFactory(module);
  }

  public static ConnectionPool provideConnectionPool(NetModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideConnectionPool());
  }
}
