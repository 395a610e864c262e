package com.soldavan.player.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;

import androidx.core.content.ContextCompat;

/**
 * Reports connectivity changes to a single Callback. A subclass holds its listener registration
 * from startListening until stopListening.
 */
public abstract class ConnectivityMonitor {

    public interface Callback {
        void onConnectivityChanged(boolean thereIsConnectivity);
    }

    /**
     * Set by each subclass constructor. callback is set by startListening and cleared by
     * stopListening.
     */
    ConnectivityManager connectivityManager;
    volatile Callback callback;

    /**
     * get a properly initialized ConnectivityMonitor.
     * Each call to this method returns a new instance of ConnectivityMonitor or his subclasses.
     *
     * @param context {@link Context} of the Application
     * @param connectivityManager the {@link ConnectivityManager} of the application
     * @return a connectivity monitor
     */
    public static ConnectivityMonitor getInstance(Context context, ConnectivityManager connectivityManager) {
        // Always returns a new NougatConnectivityMonitor. AppModule's @Singleton binding makes it
        // one instance per component.
        return new NougatConnectivityMonitor(connectivityManager);
    }

    /**
     * Call this method to start listening for connectivity changes.
     *
     * @param callback to invoke when connectivity changes
     */
    public abstract void startListening(Callback callback);

    /**
     * Call this method to stop listening for connectivity changes
     */
    public abstract void stopListening();

    /**
     * Legacy connectivity monitor
     */
    private static class LegacyConnectivityMonitor extends ConnectivityMonitor {

        private Context context;
        private IntentFilter filter;
        private BroadcastReceiver receiver;

        LegacyConnectivityMonitor(Context context, ConnectivityManager connectivityManager) {
            this.connectivityManager = connectivityManager;
            this.context = context;
            filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            this.receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Connected only when there is an active network and it reports isConnected.
                    // No active network counts as false.
                    callback.onConnectivityChanged(connectivityManager.getActiveNetworkInfo() != null ?
                            connectivityManager.getActiveNetworkInfo().isConnected() : false);
                }
            };
        }

        @Override
        public void startListening(Callback callback) {
            this.callback = callback;
            // Reports the current state before registering, so the caller has a value without
            // waiting for a broadcast.
            this.callback.onConnectivityChanged(connectivityManager.getActiveNetworkInfo() != null ?
                    connectivityManager.getActiveNetworkInfo().isConnected() : false);
            try {
                ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_EXPORTED);
            } catch (Exception e) {

            }
        }

        @Override
        public void stopListening() {
            try {
                context.unregisterReceiver(receiver);
            } catch (Exception e) {

            }
            callback = null;
        }
    }

    /**
     * Nougat connectivity monitor
     */
    private static class NougatConnectivityMonitor extends ConnectivityMonitor {

        private ConnectivityManager.NetworkCallback networkCallback;

        NougatConnectivityMonitor(ConnectivityManager connectivityManager) {
            this.connectivityManager = connectivityManager;
            this.networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    // Skips the event once stopListening has cleared callback. startListening
                    // assigns it before registering, so events can reach it.
                    Callback current = callback;
                    if (current != null) {
                        current.onConnectivityChanged(true);
                    }
                }

                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                    Callback current = callback;
                    if (current != null) {
                        current.onConnectivityChanged(false);
                    }
                }
            };
        }

        @Override
        public void startListening(Callback callback) {
            // Assigned before registration because the system may call onAvailable as soon as
            // registration returns.
            this.callback = callback;
            // Starts from false. registerDefaultNetworkCallback then calls onAvailable, which
            // reports true, if a default network already exists.
            this.callback.onConnectivityChanged(false);
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
        }

        @Override
        public void stopListening() {
            // unregisterNetworkCallback throws IllegalArgumentException for a callback that is not
            // registered, so this must follow startListening.
            connectivityManager.unregisterNetworkCallback(networkCallback);
            callback = null;
        }
    }
}
