/*
 * Wraps AppModule.providesBlockingThreadPoolExecutor as a Dagger Factory: get() delegates to the
 * static method, which calls the module and throws if the module returned null.
 */
package com.soldavan.player.dagger;

import com.soldavan.player.BlockingThreadPoolExecutor;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class AppModule_ProvidesBlockingThreadPoolExecutorFactory implements Factory<BlockingThreadPoolExecutor> {
  private final AppModule module;

  private AppModule_ProvidesBlockingThreadPoolExecutorFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public BlockingThreadPoolExecutor get() {
    // Each call goes to the module again; the factory stores nothing, so any reuse of one executor
    // comes from whatever provider wraps it.
    return providesBlockingThreadPoolExecutor(module);
  }

  public static AppModule_ProvidesBlockingThreadPoolExecutorFactory create(AppModule module) {
    return new AppModule_ProvidesBlockingThreadPoolExecutorFactory(module);
  }

  public static BlockingThreadPoolExecutor providesBlockingThreadPoolExecutor(AppModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.providesBlockingThreadPoolExecutor());
  }
}
