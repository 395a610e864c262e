/*
 * Fills RegisterActivity's four @Inject fields from Dagger providers. injectMembers takes one
 * value from each provider and writes it straight into its field, so those fields cannot be
 * private. Instances come only from create, because the constructor is private. The static inject
 * methods each set one field and can also be called on their own. The providers are asked again on
 * every injectMembers call, so whether two activities share an object depends on how that type is
 * bound.
 */
package com.soldavan.player;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.soldavan.player.connectivity.ConnectivityMonitor;

import dagger.MembersInjector;
import dagger.internal.Provider;

import javax.inject.Named;

import okhttp3.OkHttpClient;

public final class RegisterActivity_MembersInjector implements MembersInjector<RegisterActivity> {
    private final Provider<OkHttpClient> httpClientProvider;
    private final Provider<ConnectivityMonitor> connectivityMonitorProvider;
    private final Provider<SharedPreferences> prefsProvider;
    private final Provider<Gson> gsonProvider;

    private RegisterActivity_MembersInjector(
            Provider<OkHttpClient> httpClientProvider,
            Provider<ConnectivityMonitor> connectivityMonitorProvider,
            Provider<SharedPreferences> prefsProvider,
            Provider<Gson> gsonProvider) {
        this.httpClientProvider = httpClientProvider;
        this.connectivityMonitorProvider = connectivityMonitorProvider;
        this.prefsProvider = prefsProvider;
        this.gsonProvider = gsonProvider;
    }

    @Override
    public void injectMembers(RegisterActivity instance) {
        // The four fields are set in this order: httpClient, connectivityMonitor, prefs, gson.
        injectHttpClient(instance, httpClientProvider.get());
        injectConnectivityMonitor(instance, connectivityMonitorProvider.get());
        injectPrefs(instance, prefsProvider.get());
        injectGson(instance, gsonProvider.get());
    }

    public static MembersInjector<RegisterActivity> create(
            Provider<OkHttpClient> httpClientProvider,
            Provider<ConnectivityMonitor> connectivityMonitorProvider,
            Provider<SharedPreferences> prefsProvider,
            Provider<Gson> gsonProvider) {
        return new RegisterActivity_MembersInjector(
                httpClientProvider, connectivityMonitorProvider, prefsProvider, gsonProvider);
    }

    /**
     * Carries the same "non-cached" qualifier as the field, so it receives the OkHttpClient bound
     * under that name.
     */
    @Named("non-cached")
    public static void injectHttpClient(RegisterActivity instance, OkHttpClient httpClient) {
        instance.httpClient = httpClient;
    }

    public static void injectConnectivityMonitor(
            RegisterActivity instance, ConnectivityMonitor connectivityMonitor) {
        instance.connectivityMonitor = connectivityMonitor;
    }

    public static void injectPrefs(RegisterActivity instance, SharedPreferences prefs) {
        instance.prefs = prefs;
    }

    public static void injectGson(RegisterActivity instance, Gson gson) {
        instance.gson = gson;
    }
}
