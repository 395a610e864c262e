/*
 * Dagger factory for the "non-cached" OkHttpClient. Each get() pulls the application, dispatcher,
 * pool and spec list from their providers, then passes them to NetModule.provideOkHttpClient. The
 * factory keeps only the module and those providers, never a client.
 */
package com.soldavan.player.dagger;

import com.soldavan.player.PlayerApplication;
import java.util.List;
import okhttp3.ConnectionPool;
import okhttp3.ConnectionSpec;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class NetModule_ProvideOkHttpClientFactory implements Factory<OkHttpClient> {
  private final NetModule module;

  // Dependencies are held as providers and resolved only inside get(). The constructor therefore
  // needs none of them to exist yet.
  private final Provider<PlayerApplication> applicationProvider;

  private final Provider<Dispatcher> dispatcherProvider;

  private final Provider<ConnectionPool> poolProvider;

  private final Provider<List<ConnectionSpec>> specsProvider;

  private NetModule_ProvideOkHttpClientFactory(NetModule module,
      Provider<PlayerApplication> applicationProvider,
      Provider<Dispatcher> dispatcherProvider,
      Provider<ConnectionPool> poolProvider,
      Provider<List<ConnectionSpec>> specsProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
    this.dispatcherProvider = dispatcherProvider;
    this.poolProvider = poolProvider;
    this.specsProvider = specsProvider;
  }

  @Override
  public OkHttpClient get() {
    // The argument order is application, dispatcher, pool, specs, matching the module method.
    // Every call asks each provider afresh.
    return provideOkHttpClient(module, applicationProvider.get(), dispatcherProvider.get(), poolProvider.get(), specsProvider.get());
  }

  public static NetModule_ProvideOkHttpClientFactory create(NetModule module,
      Provider<PlayerApplication> applicationProvider,
      Provider<Dispatcher> dispatcherProvider,
      Provider<ConnectionPool> poolProvider,
      Provider<List<ConnectionSpec>> specsProvider) {
    // A thin wrapper so callers never use the private constructor directly.
    return new NetModule_ProvideOkHttpClientFactory(module, applicationProvider, dispatcherProvider, poolProvider, specsProvider);
  }

  public static OkHttpClient provideOkHttpClient(NetModule instance,
      PlayerApplication application,
      Dispatcher dispatcher,
      ConnectionPool pool,
      List<ConnectionSpec> specs) {
    // checkNotNullFromProvides turns a null client from the module into a NullPointerException.
    return Preconditions.checkNotNullFromProvides(instance.provideOkHttpClient(application, dispatcher, pool, specs));
  }
}
