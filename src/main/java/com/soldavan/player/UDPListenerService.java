/*
 * Joins a fixed multicast group on port 53836, optionally on the network interface named in
 * preferences, and republishes each received datagram as a local broadcast carrying its sender
 * address. A worker thread started by startListen blocks in receive until stopListen sets
 * stopWorker and closes the socket. send multicasts strings to the same group and port, and rejoin
 * swaps in a fresh socket by running stopListen then startListen under the same lock as send.
 * Clients bind to reach the service itself through UDPListenerServiceBinder.
 */
package com.soldavan.player;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class UDPListenerService extends Service {
    private static final String TAG = "UDPListenerService";

    private volatile boolean stopWorker;
    private Thread thread;
    private MulticastSocket socket;
    private InetAddress group;
    private final IBinder binder = new UDPListenerServiceBinder();

    public class UDPListenerServiceBinder extends Binder {
        UDPListenerService getService() {
            return UDPListenerService.this;
        }
    }

    private final Object lock = new Object();

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            group = InetAddress.getByName("239.0.1.222");
            startListen();
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopListen();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void send(final String... datas) {
        synchronized (lock) {
            // Captures the current socket under the lock so a rejoin that replaces the field does
            // not change the socket this batch uses; if startListen failed it is null and the send
            // throws, which is logged.
            final MulticastSocket sock = socket;
            new Thread(() -> {
                try {
                    for (String data : datas) {
                        // Bytes use the platform default charset, and each string becomes one
                        // datagram.
                        byte[] buffer = data.getBytes();
                        sock.send(new DatagramPacket(buffer, buffer.length, group, 53836));
                    }
                } catch (Exception e) {
                    Log.w(TAG, e);
                }
            }, TAG + ":send").start();
        }
    }

    public void rejoin()
    {
        synchronized (lock) {
            try {
                stopListen();
                startListen();
            } catch (Exception e) {
            }
        }
    }

    private void broadcastIntent(String sender, String message) {
        Intent intent = new Intent("com.soldavan.player.intent.action.MESSAGE_PROCESSED_LOCAL");
        intent.putExtra("type", 300);
        intent.putExtra("sender", sender);
        intent.putExtra("message", message);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void startListenForUDPBroadcast() {
        stopWorker = false;
        thread = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted() && !stopWorker) {
                try {
                    // A fresh buffer per packet keeps an earlier, longer message from bleeding
                    // into a shorter one; datagrams over 512 bytes are cut to 512.
                    byte[] buffer = new byte[512];
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    packet.setLength(buffer.length);
                    Log.d(TAG, "Waiting for UDP broadcast");
                    socket.receive(packet);

                    String sender = packet.getAddress().getHostAddress();
                    // Decodes the whole 512-byte buffer and relies on trim to strip the trailing
                    // zero chars, which also strips surrounding whitespace: "PING" arrives
                    // followed by 508 zero chars and leaves as "PING".
                    String message = new String(packet.getData()).trim();
                    Log.d(TAG, "Got UDP broadcast from " + sender + ":" + packet.getPort() + ", message: " + message);
                    broadcastIntent(sender, message);
                } catch (IOException ex) {
                    Log.w(TAG, "Multicast loop exception; cause of error " + ex.getMessage());
                }
            }
        });
        thread.start();
    }

    private void startListen() {
        try {
            Log.d(TAG, "Multicast listener JOINING group: " + group);

            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext());

            // The name is matched case-insensitively against every interface; with no preference
            // or no match the group is joined on the default interface.
            String iface = prefs.getString("pref_synchronize_interface", null);
            NetworkInterface networkInterface = null;
            if (iface != null) {
                for (Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
                     ifaces.hasMoreElements(); ) {
                    NetworkInterface ni = ifaces.nextElement();

                    if (iface.equalsIgnoreCase(ni.getName())) {
                        networkInterface = ni;
                        break;
                    }
                }
            }

            socket = new MulticastSocket(53836);
            if (networkInterface != null) {
                socket.joinGroup(new InetSocketAddress(group, 53836), networkInterface);
            }else{
                socket.joinGroup(group);
            }
            // Affects only datagrams this socket sends, that is, those from send.
            socket.setTimeToLive(64);
            startListenForUDPBroadcast();
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    private void stopListen() {
        Log.d(TAG, "Multicast listener LEAVING group: " + group);
        stopWorker = true;
        if (socket != null) {
            try {
                // Closing and nulling happen in finally so the socket is released even if leaving
                // the group fails.
                socket.leaveGroup(group);
                thread.interrupt();
            } catch (Exception e) {
                Log.w(TAG, e);
            } finally {
                socket.close();
                socket = null;
            }
        }
    }
}
