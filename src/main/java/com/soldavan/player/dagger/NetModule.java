/*
 * The dispatcher, connection pool and spec list are each @Singleton, so the cached and the
 * non-cached client take the same instances. They therefore share dispatch threads and pooled
 * connections, and differ only in the disk cache. Both clients are built through the same private
 * builder, so their timeouts are identical.
 */
package com.soldavan.player.dagger;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.soldavan.player.PlayerApplication;
import com.soldavan.player.Utils;

import dagger.Module;
import dagger.Provides;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Named;
import javax.inject.Singleton;

import okhttp3.Cache;
import okhttp3.ConnectionPool;
import okhttp3.ConnectionSpec;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

/**
 * Network bindings: one dispatcher, connection pool and set of connection specs shared by a
 * cached client (HTTP cache in the app's cache folder) and a non-cached one.
 */
@Module
public class NetModule {
    /**
     * 50 * 1024 * 1024 = 52,428,800 bytes; the 50L literal keeps the product in long.
     */
    private static final long CACHE_SIZE = 50L * 1024 * 1024;

    final String mBaseUrl;

    public NetModule(String baseUrl) {
        this.mBaseUrl = baseUrl;
    }

    @Provides @Singleton
    Dispatcher provideDispatcher() {
        return new Dispatcher();
    }

    @Provides @Singleton
    ConnectionPool provideConnectionPool() {
        // Keeps up to 5 idle connections and evicts each one after it has been idle for 5 minutes.
        return new ConnectionPool(5, 5, TimeUnit.MINUTES);
    }

    @Provides @Singleton
    List<ConnectionSpec> provideConnetionSpecs() {
        // Connection specs come from Utils, so both clients negotiate with the same TLS and
        // cleartext settings.
        return Utils.getConnectionSpecs();
    }

    @Provides @Named("cached") @Singleton
    OkHttpClient provideOkHttpClientCached(PlayerApplication application, Dispatcher dispatcher, ConnectionPool pool, List<ConnectionSpec> specs) {
        // Responses are stored under "http" in the app's cache folder. Only requests made through
        // this named client read or fill that cache.
        return builder(dispatcher, pool, specs)
                .cache(new Cache(new File(application.getCacheDir(), "http"), CACHE_SIZE))
                .build();
    }

    @Provides @Named("non-cached") @Singleton
    OkHttpClient provideOkHttpClient(PlayerApplication application, Dispatcher dispatcher, ConnectionPool pool, List<ConnectionSpec> specs) {
        // The same builder without .cache(...), so nothing is cached on disk.
        return builder(dispatcher, pool, specs).build();
    }

    @Provides @Singleton
    Gson provideGson() {
        return new GsonBuilder().create();
    }

    /**
     * 30 seconds to connect and 60 seconds for each read and write. A change here applies to both
     * clients.
     */
    private static OkHttpClient.Builder builder(Dispatcher dispatcher, ConnectionPool pool, List<ConnectionSpec> specs) {
        return new OkHttpClient.Builder()
                .dispatcher(dispatcher)
                .connectionPool(pool)
                .connectionSpecs(specs)
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS);
    }
}
