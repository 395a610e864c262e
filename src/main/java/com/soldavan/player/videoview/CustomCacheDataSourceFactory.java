/*
 * Builds CacheDataSource instances that all share one process-wide SimpleCache in a "media" folder
 * under the app's cache directory, fetching misses through a DefaultDataSource and writing them
 * back through a CacheDataSink. The cache is created lazily on the first createDataSource call, so
 * the maxCacheSize of whichever factory gets there first sets the eviction limit for all later
 * ones.
 */
package com.soldavan.player.videoview;

import android.content.Context;

import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.FileDataSource;
import androidx.media3.datasource.cache.CacheDataSink;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;

import java.io.File;

/**
 * Data sources that read through a disk cache of at most maxCacheSize bytes (least recently used
 * content is evicted first), reporting cache events to the listener.
 */
public class CustomCacheDataSourceFactory implements DataSource.Factory {
    /**
     * Cached content is written in fragments of at most 5 MiB (5242880 bytes).
     */
    private static final long MAX_FILE_SIZE = 5 * 1024 * 1024;
    /**
     * Static so every factory in the process reuses the same cache.
     */
    private static SimpleCache cache;

    private final Context context;
    private final DefaultDataSource.Factory upstreamFactory;
    private final long maxCacheSize;
    private final CacheDataSource.EventListener eventListener;

    public CustomCacheDataSourceFactory(Context context, long maxCacheSize, CacheDataSource.EventListener eventListener) {
        // The application context is kept rather than the caller's, so the factory holds no
        // shorter-lived context.
        this.context = context.getApplicationContext();
        this.maxCacheSize = maxCacheSize;
        this.eventListener = eventListener;
        this.upstreamFactory = new DefaultDataSource.Factory(this.context);
    }

    /**
     * One cache per process: a cache folder may only be opened once.
     */
    private static synchronized SimpleCache getCache(Context context, long maxCacheSize) {
        if (cache == null) {
            // Later calls return this instance and ignore their own maxCacheSize.
            cache = new SimpleCache(new File(context.getCacheDir(), "media"),
                    new LeastRecentlyUsedCacheEvictor(maxCacheSize), new StandaloneDatabaseProvider(context));
        }
        return cache;
    }

    @Override
    public DataSource createDataSource() {
        SimpleCache simpleCache = getCache(context, maxCacheSize);
        // FLAG_BLOCK_ON_CACHE makes a reader wait while another holds the same span;
        // FLAG_IGNORE_CACHE_ON_ERROR reads from upstream once the cache fails.
        return new CacheDataSource(simpleCache, upstreamFactory.createDataSource(),
                new FileDataSource(), new CacheDataSink(simpleCache, MAX_FILE_SIZE),
                CacheDataSource.FLAG_BLOCK_ON_CACHE | CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR,
                eventListener);
    }
}
