/*
 * Fills MainActivity's injected fields from four Dagger providers: shared preferences, an OkHttp
 * client, its dispatcher, and a blocking thread-pool executor. injectMembers pulls one value from
 * each provider, in that order, and assigns it. The static inject methods allow a single field to
 * be set directly, for example in tests. The target fields must be visible within the package
 * because they are assigned directly.
 */
package com.soldavan.player;

import android.content.SharedPreferences;

import dagger.MembersInjector;
import dagger.internal.Provider;

import javax.inject.Named;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<SharedPreferences> mPrefsProvider;

  private final Provider<OkHttpClient> httpClientProvider;

  private final Provider<Dispatcher> httpDispatcherProvider;

  private final Provider<BlockingThreadPoolExecutor> customExecutorProvider;

  private MainActivity_MembersInjector(Provider<SharedPreferences> mPrefsProvider,
      Provider<OkHttpClient> httpClientProvider, Provider<Dispatcher> httpDispatcherProvider,
      Provider<BlockingThreadPoolExecutor> customExecutorProvider) {
    this.mPrefsProvider = mPrefsProvider;
    this.httpClientProvider = httpClientProvider;
    this.httpDispatcherProvider = httpDispatcherProvider;
    this.customExecutorProvider = customExecutorProvider;
  }

  /**
   * Factory entry point; the providers are stored and only queried when injectMembers runs.
   */
  public static MembersInjector<MainActivity> create(
      Provider<SharedPreferences> mPrefsProvider,
      Provider<OkHttpClient> httpClientProvider,
      Provider<Dispatcher> httpDispatcherProvider,
      Provider<BlockingThreadPoolExecutor> customExecutorProvider) {
    return new MainActivity_MembersInjector(mPrefsProvider, httpClientProvider, httpDispatcherProvider, customExecutorProvider);
  }

  @Override
  public void injectMembers(MainActivity instance) {
    injectMPrefs(instance, mPrefsProvider.get());
    injectHttpClient(instance, httpClientProvider.get());
    injectHttpDispatcher(instance, httpDispatcherProvider.get());
    injectCustomExecutor(instance, customExecutorProvider.get());
  }

  public static void injectMPrefs(MainActivity instance, SharedPreferences mPrefs) {
    instance.mPrefs = mPrefs;
  }

  /**
   * The qualifier marks which OkHttpClient binding is expected for this field.
   */
  @Named("cached")
  public static void injectHttpClient(MainActivity instance, OkHttpClient httpClient) {
    instance.httpClient = httpClient;
  }

  public static void injectHttpDispatcher(MainActivity instance, Dispatcher httpDispatcher) {
    instance.httpDispatcher = httpDispatcher;
  }

  public static void injectCustomExecutor(MainActivity instance,
      BlockingThreadPoolExecutor customExecutor) {
    instance.customExecutor = customExecutor;
  }
}
