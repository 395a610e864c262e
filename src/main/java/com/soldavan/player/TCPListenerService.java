/*
 * Keeps one TCP client connection to a host and port read from preferences, turning incoming bytes
 * into broadcast intents and writing outgoing data handed in through a Messenger. Bound clients
 * send Messages whose what is MSG_SEND (a Bundle in obj carrying "data"), MSG_STOP or MSG_CONNECT,
 * and IncomingHandler maps them onto send, disconnect and connect. connect starts a worker thread
 * that opens the socket, resends any queued strings, then loops reading. send writes on a
 * single-thread executor and queues strings while no output stream exists or after a socket error,
 * when reconnect schedules connect again five seconds later unless disconnect has set stopWorker.
 */
package com.soldavan.player;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import androidx.preference.PreferenceManager;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TCPListenerService extends Service {
    private static final String TAG = "TCPListenerService";

    /**
     * Set at the end of onCreate whatever the connection outcome, since connect only starts the
     * worker thread; true means the service exists, not that the socket is open. Cleared in
     * onDestroy.
     */
    public static boolean SERVICE_CONNECTED = false;
    private volatile boolean stopWorker;
    private Thread thread;
    private String hostname = "localhost";
    private int port = 5000;
    Handler handler = new Handler();
    /**
     * Strings waiting for an open output stream, drained by the worker right after each successful
     * connect; concurrent because the executor thread adds while the worker removes.
     */
    Queue<String> queue = new ConcurrentLinkedQueue<>();
    private Socket socket;
    private InputStream is;
    private BufferedOutputStream os;

    private final Object lock = new Object();
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    /**
     * Holds the service weakly so a Messenger binder kept by a client does not keep a destroyed
     * service in memory; messages arriving after it is collected are dropped.
     */
    private static class IncomingHandler extends Handler {
        private final WeakReference<TCPListenerService> mRef;

        IncomingHandler(TCPListenerService service) {
            mRef = new WeakReference<TCPListenerService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            TCPListenerService service = mRef.get();
            if (service != null) {
                switch (msg.what) {
                    case MSG_SEND:
                        Bundle data = (Bundle) msg.obj;
                        service.send(data.getString("data"));
                        break;
                    case MSG_STOP:
                        service.disconnect();
                        break;
                    case MSG_CONNECT:
                        service.connect();
                        break;
                    default:
                        super.handleMessage(msg);
                }
            }
        }
    }

    public static final int MSG_SEND = 3;
    public static final int MSG_STOP = 5;
    public static final int MSG_CONNECT = 6;
    final Messenger mMessenger = new Messenger(new IncomingHandler(this));

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "Service started");
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        String serveraddress = prefs.getString("pref_tcp_server_address", "localhost:5000");
        // The lazy host group with the digits anchored to the end makes the last colon split the
        // value: " example.org:5000 " gives host "example.org" and port 5000, while a value
        // without a numeric port leaves the defaults localhost and 5000.
        Pattern pattern = Pattern.compile("^\\s*(.*?):(\\d+)\\s*$");
        Matcher matcher = pattern.matcher(serveraddress);
        if (matcher.matches()) {
            hostname = matcher.group(1);
            if (matcher.group(2) != null) {
                port = Integer.parseInt(matcher.group(2));
            }
        }
        try {
            connect();
        } catch (Exception e) {
            Log.w(TAG, e);
        }

        // finished setup
        SERVICE_CONNECTED = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disconnect();
        SERVICE_CONNECTED = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    public void send(final String... datas)
    {
        // The lock only serializes submission; write order comes from the single-thread executor,
        // which runs each batch in the order it was handed in.
        synchronized(lock) {
            sender.execute(new Runnable() {
                public void run() {
                    if (os == null) {
                        // queue messages until the socket is opened
                        queue.addAll(Arrays.asList(datas));
                        return;
                    }
                    try {
                        for (String data : datas) {
                            // Each string goes through Utils.hexStringToByteArray and is flushed
                            // on its own, so one string's bytes leave before the next is
                            // converted.
                            byte[] buffer = Utils.hexStringToByteArray(data);
                            os.write(buffer);
                            os.flush();
                        }
                    } catch (SocketException e) {
                        // queue messages for when socket is reopened
                        queue.addAll(Arrays.asList(datas));
                        // Requeues the whole batch and schedules a new connect; the next worker
                        // resends the queue once a socket is open again.
                        reconnect();
                    } catch (Exception e) {
                        Log.w(TAG, e);
                    }
                }
            });
        }
    }

    private void broadcastIntent(String message) {
        Intent intent = new Intent("com.soldavan.player.intent.action.MESSAGE_PROCESSED");
        intent.putExtra("type", 402);
        intent.putExtra("sender", socket.getInetAddress().getHostAddress());
        intent.putExtra("message", message);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        sendBroadcast(intent);
    }

    private void disconnect() {
        // Set first so the read loop exits and a pending reconnectRunnable does nothing; closing
        // the socket makes a read in progress throw and return.
        stopWorker = true;
        try {
            if (socket != null) {
                socket.close();
            }
            if (thread != null) {
                thread.interrupt();
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        } finally {
            socket = null;
        }
    }

    private void reconnect() {
        // Removing first keeps at most one pending reconnect, so repeated failures within the five
        // seconds do not stack attempts.
        handler.removeCallbacks(reconnectRunnable);
        handler.postDelayed(reconnectRunnable, 5 * 1000);
    }

    private Runnable reconnectRunnable = new Runnable() {
        public void run() {
            if (!stopWorker) {
                connect();
            }
        }
    };

    private void connect() {
        Log.d(TAG, "Connecting");
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException ex) {
            }
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ex) {
                Log.w(TAG, ex);
            }
        }
        // Cleared here so the new worker's loop runs even after an earlier disconnect.
        stopWorker = false;
        thread = new Thread(TAG + ":worker") {
            public void run() {
                try {
                    socket = new Socket(hostname, port);
                    is = socket.getInputStream();
                    os = new BufferedOutputStream(socket.getOutputStream());
                } catch (IOException e) {
                    Log.w(TAG, e);
                    reconnect();
                    return;
                }
                // Takes a snapshot, removes those entries, and hands them back to send, which now
                // finds os set and writes them on the executor in their queued order.
                if (!queue.isEmpty()) {
                    List<String> datas = new ArrayList<>(queue);
                    queue.removeAll(datas);
                    send(datas.toArray(new String[datas.size()]));
                }
                try {
                    while (!Thread.currentThread().isInterrupted() && !stopWorker) {
                        byte[] buffer = new byte[1024];
                        // Asks for at most as many bytes as available() reports, capped at 1024; a
                        // count of zero produces no broadcast, and each chunk is decoded with the
                        // platform default charset.
                        int count = is.read(buffer, 0, Math.min(is.available(), buffer.length));
                        if (count > 0) {
                            broadcastIntent(new String(buffer, 0, count));
                        }
                    }
                } catch (IOException e) {
                    Log.w(TAG, e);
                }
            }
        };
        thread.start();
    }
}
