/*
 * Dagger factory for the connection-spec list from NetModule. Each get() calls the module again,
 * and the factory keeps no list of its own. A null list from the module throws a
 * NullPointerException rather than reaching OkHttp.
 */
package com.soldavan.player.dagger;

import java.util.List;
import okhttp3.ConnectionSpec;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class NetModule_ProvideConnetionSpecsFactory implements Factory<List<ConnectionSpec>> {
  private final NetModule module;

  private NetModule_ProvideConnetionSpecsFactory(NetModule module) {
    this.module = module;
  }

  @Override
  public List<ConnectionSpec> get() {
    return provideConnetionSpecs(module);
  }

  public static NetModule_ProvideConnetionSpecsFactory create(NetModule module) {
    return new NetModule_ProvideConnetionSpecsFactory(module);
  }

  public static List<ConnectionSpec> provideConnetionSpecs(NetModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideConnetionSpecs());
  }
}
