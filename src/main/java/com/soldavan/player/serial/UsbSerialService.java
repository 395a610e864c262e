/*
 * Bound Android service that asks the felhr SerialPortBuilder to open USB serial ports with
 * settings from the default shared preferences, then relays traffic between those ports and
 * clients reached through a Messenger. Incoming bytes are read by one ReadThreadCOM per open port,
 * split into lines at STX, ETX, LF or CR, and posted to clients as MESSAGE_FROM_SERIAL_PORT with
 * the port index and bytes in a Bundle. Outgoing MSG_SEND requests pass through write(), which
 * queues them to a single looper-backed WriteThread so USB writes leave the main thread. A port
 * number in either direction is a position in serialPorts, which each detection callback replaces.
 * A broadcast receiver reopens ports on attach and disconnects devices on detach.
 */
package com.soldavan.player.serial;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.felhr.usbserial.SerialInputStream;
import com.felhr.usbserial.SerialPortBuilder;
import com.felhr.usbserial.SerialPortCallback;
import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;
import com.google.android.gms.common.util.ArrayUtils;

import java.lang.ref.WeakReference;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class UsbSerialService extends Service implements SerialPortCallback {

    private static final String TAG = UsbSerialService.class.getSimpleName();

    /**
     * Codes 0 to 2 and 6 to 7 are sent to clients, while codes 1 to 5 are received from them, so
     * equal values such as CTS_CHANGE and MSG_REGISTER_CLIENT never meet in the same handler.
     */
    public static final int MESSAGE_FROM_SERIAL_PORT = 0;
    public static final int CTS_CHANGE = 1;
    public static final int DSR_CHANGE = 2;
    public static final int MSG_REGISTER_CLIENT = 1;
    public static final int MSG_UNREGISTER_CLIENT = 2;
    public static final int MSG_SEND = 3;
    public static final int MSG_READY = 4;
    public static final int MSG_STOP = 5;
    public static final int SERIAL_READY = 6;
    public static final int SERIAL_STOPPED = 7;
    /**
     * Set true in onCreate and false only at the end of onDestroy.
     */
    public static boolean SERVICE_CONNECTED = false;

    /**
     * Built while the service object is constructed, so IncomingHandler runs on that thread's
     * looper.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler(this));
    /**
     * Guarded by synchronizing on the list itself, because reader threads and USB callbacks reach
     * it through sendClientMessage.
     */
    private ArrayList<Messenger> mClients = new ArrayList<>();
    private UsbManager usbManager;
    private WriteThread writeThread;
    /**
     * Volatile because the write thread assigns it while the main thread reads it in write() and
     * onDestroy(); it stays null until WriteThread has started its looper.
     */
    private volatile Handler writeHandler;
    /**
     * Replaced as a whole in onSerialPortsDetected, so an index held by a client refers to the
     * newest list.
     */
    private List<UsbSerialDevice> serialPorts = new ArrayList<>();
    /**
     * Keyed by the same index as serialPorts, so each reader tags its lines with that port number.
     */
    private ConcurrentMap<Integer, ReadThreadCOM> readThreads = new ConcurrentHashMap<>();

    /*
     * Different notifications from Usb Class
     */
    public static final String ACTION_USB_PERMISSION_GRANTED = "com.felhr.usbservice.USB_PERMISSION_GRANTED";
    public static final String ACTION_USB_PERMISSION_NOT_GRANTED = "com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED";
    public static final String ACTION_USB_DISCONNECTED = "com.felhr.usbservice.USB_DISCONNECTED";
    public static final String ACTION_USB_NOT_SUPPORTED = "com.felhr.usbservice.USB_NOT_SUPPORTED";
    public static final String ACTION_NO_USB = "com.felhr.usbservice.NO_USB";

    /*
     * Different actions
     */
    public static final String ACTION_USB_READY = "com.felhr.connectivityservices.USB_READY";
    public static final String ACTION_USB_DEVICE_NOT_WORKING = "com.felhr.connectivityservices.ACTION_USB_DEVICE_NOT_WORKING";
    public static final String ACTION_CDC_DRIVER_NOT_WORKING = "com.felhr.connectivityservices.ACTION_CDC_DRIVER_NOT_WORKING";
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    private SerialPortBuilder builder;

    /*
     * Callback to receive information about CTS line changes
     */
    private UsbSerialInterface.UsbCTSCallback ctsCallback = new UsbSerialInterface.UsbCTSCallback() {
        @Override
        public void onCTSChanged(boolean b) {
            // Only the event reaches clients; the new line state b is not included.
            sendClientMessage(Message.obtain(null, CTS_CHANGE));
        }
    };

    /*
     * Callback to receive information about DSR line changes
     */
    private UsbSerialInterface.UsbDSRCallback dsrCallback = new UsbSerialInterface.UsbDSRCallback() {
        @Override
        public void onDSRChanged(boolean b) {
            sendClientMessage(Message.obtain(null, DSR_CHANGE));
        }
    };

    /**
     * Holds the service weakly so queued messages do not keep it alive; if it has been collected,
     * messages are silently dropped.
     */
    private static class IncomingHandler extends Handler {

        private final WeakReference<UsbSerialService> mRef;

        IncomingHandler(UsbSerialService service) {
            mRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            UsbSerialService service = mRef.get();
            if (service != null) {
                switch (msg.what) {
                    case MSG_REGISTER_CLIENT:
                        synchronized (service.mClients) {
                            // Only the first registration is kept, so at most one client receives
                            // messages until it unregisters.
                            if (service.mClients.size() == 0) {
                                service.mClients.add(msg.replyTo);
                            }
                        }
                        break;
                    case MSG_UNREGISTER_CLIENT:
                        synchronized (service.mClients) {
                            service.mClients.remove(msg.replyTo);
                        }
                        break;
                    case MSG_SEND:
                        // Expects a Bundle with "data" and "port"; a missing port reads as 0, the
                        // first port.
                        Bundle dataBundle = (Bundle) msg.obj;
                        byte[] data = dataBundle.getByteArray("data");
                        int port = dataBundle.getInt("port");

                        // A negative port broadcasts: with 3 ports, port = -1 queues the same
                        // bytes to 0, 1 and 2.
                        if (port < 0) {
                            for (int i = 0; i < service.serialPorts.size(); i++) {
                                service.write(data, i);
                            }
                        } else {
                            // An index past the end of the list is dropped without a reply.
                            if (port <= service.serialPorts.size() - 1) {
                                service.write(data, port);
                            }
                        }
                        break;
                    case MSG_READY:
                        // Not used
                        break;
                    case MSG_STOP:
                        // Closes every port but leaves the reader threads and the write thread
                        // running.
                        for (int i = 0; i <= service.serialPorts.size() - 1; i++) {
                            service.serialPorts.get(i).close();
                        }

                        service.sendClientMessage(Message.obtain(null, SERIAL_STOPPED));
                        break;
                    default:
                        super.handleMessage(msg);
                }
            }
        }
    }

    /*
     * Reads bytes from a serial port and forwards each completed line to the clients
     */
    private class ReadThreadCOM extends Thread {

        /**
         * Cleared from other threads to end the loop after the current read returns.
         */
        private AtomicBoolean keep;
        private int port;
        private SerialInputStream inputStream;
        /**
         * A line longer than 65535 bytes overflows it, and the partial line is then discarded.
         */
        private ByteBuffer mReadBuffer = ByteBuffer.allocate(0xFFFF); // 65535

        ReadThreadCOM(int port, SerialInputStream inputStream) {
            keep = new AtomicBoolean(true);
            this.port = port;
            this.inputStream = inputStream;
        }

        @Override
        public void run() {
            while (keep.get() && !Thread.currentThread().isInterrupted()) {

                if (inputStream == null) {
                    return;
                }

                int r;

                try {
                    r = inputStream.read();
                } catch (Exception e) {
                    setKeep(false);
                    continue;
                }

                // Zero bytes are skipped, so NUL never enters a line.
                if (r == 0) {
                    continue;
                }

                // A negative result marks the end of the stream and stops the thread.
                if (r < 0) {
                    setKeep(false);
                    continue;
                }

                switch (r) {
                    case 2: // START_OF_TEXT, discards the buffered bytes
                        mReadBuffer.clear();
                        break;

                    case 3: // END_OF_TEXT
                    case 10: // LINE_FEED
                    case 13: // CARRIAGE_RETURN
                        // Example: bytes 'O', 'K' then LF leave position 2; flip sets limit 2, so
                        // two bytes are sent. In a CR LF pair the LF meets an empty buffer and
                        // sends nothing.
                        mReadBuffer.flip();
                        if (mReadBuffer.remaining() > 0) {
                            byte[] data = new byte[mReadBuffer.remaining()];
                            mReadBuffer.get(data);

                            Bundle bundle = new Bundle();
                            bundle.putInt("port", port);
                            bundle.putByteArray("data", data);

                            sendClientMessage(Message.obtain(null, MESSAGE_FROM_SERIAL_PORT, bundle));
                        }
                        // Resets position and limit so the next line starts at index 0.
                        mReadBuffer.clear();
                        break;

                    default:
                        try {
                            // Narrows the int read to its low byte before storing it.
                            mReadBuffer.put((byte) r);
                        } catch (BufferOverflowException e) {
                            Log.d(TAG, "Read buffer overflow, resetting");
                            mReadBuffer.clear();
                        }
                        break;
                }
            }

            Log.d(TAG, "Exiting read thread");
        }

        public void setKeep(boolean bool) {
            this.keep.set(bool);
        }
    }

    private class WriteThread extends Thread {

        WriteThread() {
            super(TAG + ":worker");
        }

        @Override
        public void run() {
            // Must come before the Handler is created so the handler binds to this thread's
            // looper.
            Looper.prepare();

            // Assigned asynchronously after start(), so writes issued before this point are lost
            // because write() sees null.
            writeHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    int port = msg.arg1;
                    byte[] data = (byte[]) msg.obj;

                    if (port <= serialPorts.size() - 1) {
                        UsbSerialDevice device = serialPorts.get(port);
                        // Writes to a closed device are dropped without notice.
                        if (device.isOpen()) {
                            device.getOutputStream().write(data);
                        }
                    }
                }
            };

            // Blocks this thread until onDestroy quits the looper.
            Looper.loop();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Created");

        UsbSerialService.SERVICE_CONNECTED = true;
        // The receiver and builder must exist before findSerialPortDevice, which uses builder and
        // whose attach event path calls it again.
        setFilter();
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

        builder = SerialPortBuilder.createSerialPortBuilder(this);

        findSerialPortDevice();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Destroyed");

        unregisterReceiver(usbReceiver);

        if (builder != null) {
            builder.unregisterListeners(this);
        }

        // Each reader gets both the flag and an interrupt so a blocked read can end.
        for (ReadThreadCOM readThread : readThreads.values()) {
            readThread.setKeep(false);
            readThread.interrupt();
        }
        readThreads.clear();

        if (writeHandler != null) {
            // Quitting ends WriteThread; writes still queued are discarded.
            writeHandler.getLooper().quit();
        }

        for (UsbSerialDevice serialPort : serialPorts) {
            if (serialPort.isOpen()) {
                serialPort.close();
            }
        }

        UsbSerialService.SERVICE_CONNECTED = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public void onSerialPortsDetected(List<UsbSerialDevice> serialPorts) {
        // Adopts the new list, so indices now refer to it even while older readers are still
        // exiting.
        this.serialPorts = serialPorts;
        Log.d(TAG, "Found " + serialPorts.size() + " USB serial devices");

        // The write thread is created only once, on the first detection, and serves every later
        // list.
        if (writeThread == null) {
            writeThread = new WriteThread();
            writeThread.start();
        }

        // Old readers are told to stop but not interrupted; they finish after their pending read
        // returns.
        for (ReadThreadCOM readThread : readThreads.values()) {
            readThread.setKeep(false);
        }
        readThreads.clear();

        if (!serialPorts.isEmpty()) {
            int i;
            for (i = 0; i < serialPorts.size(); i++) {
                UsbSerialDevice serialDevice = serialPorts.get(i);
                Log.i(TAG, "Found USB serial device: " + serialDevice.getPortName());

                // Closed ports get no reader but keep their index, so port numbers still match
                // list positions.
                if (serialDevice.isOpen()) {
                    ReadThreadCOM readThread = new ReadThreadCOM(i, serialDevice.getInputStream());
                    readThreads.put(i, readThread);
                    readThread.start();
                }
            }
        }
    }

    public boolean contains(final int[] array, final int v) {
        // Delegates to ArrayUtils.contains from the Play Services utilities.
        return ArrayUtils.contains(array, v);
    }

    // Opens the serial ports with the settings stored in the preferences
    private void findSerialPortDevice() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        // Settings are stored as strings and parsed; a non-numeric value throws
        // NumberFormatException out of onCreate or the receiver.
        int baudRate = Integer.parseInt(sharedPref.getString("pref_serial_baud_rate", "9600"));
        int dataBits = Integer.parseInt(sharedPref.getString("pref_serial_data_bits", "8"));
        int parity = Integer.parseInt(sharedPref.getString("pref_serial_parity", "0"));
        int stopBits = Integer.parseInt(sharedPref.getString("pref_serial_stop_bits", "1"));
        int flowControl = Integer.parseInt(sharedPref.getString("pref_serial_flow_control", "0"));

        // Stop bits are passed before parity here, which is not the order in which they are read
        // above; the opened ports arrive later through onSerialPortsDetected.
        builder.openSerialPorts(this, baudRate, dataBits, stopBits, parity, flowControl);
    }

    // USB attach/detach and permission notifications are received here
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Intents without an action are ignored.
            if (action == null) {
                return;
            }
            switch (action) {
                case ACTION_USB_PERMISSION:
                    // The permission result is re-broadcast as one of two app-level actions for
                    // other components to observe.
                    boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    if (granted) {
                        context.sendBroadcast(new Intent(ACTION_USB_PERMISSION_GRANTED));
                    } else {
                        context.sendBroadcast(new Intent(ACTION_USB_PERMISSION_NOT_GRANTED));
                    }
                    break;

                case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                    // Reopens all ports with freshly read preferences, which in turn rebuilds
                    // serialPorts and the readers.
                    findSerialPortDevice();
                    break;

                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                    UsbDevice detachedDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // The builder is told which device left; serialPorts is updated only by the
                    // next detection callback.
                    builder.disconnectDevice(detachedDevice);
                    context.sendBroadcast(new Intent(ACTION_USB_DISCONNECTED));
                    break;
            }
        }
    };

    private void setFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        // Not exported; system broadcasts and the app's own permission intent are still delivered.
        ContextCompat.registerReceiver(this, usbReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void sendClientMessage(Message msg) {
        synchronized (mClients) {
            // Walks backward so removing a dead client at index i does not skip the next one.
            for (int i = mClients.size() - 1; i >= 0; i--) {
                try {
                    // Each client gets its own copy, since a single Message instance cannot be
                    // sent twice.
                    mClients.get(i).send(Message.obtain(msg));
                } catch (RemoteException e) {
                    mClients.remove(i);
                }
            }
        }
    }

    /*
     *  Write data to a serial port (0..n)
     *  port: specifies the serial port to write
     *  data: the information to write
     */
    public void write(byte[] data, int port) {
        if (writeHandler != null) {
            // Port travels in arg1 and the bytes in obj; the call returns at once, and nothing is
            // queued if the write thread has not yet created its handler.
            writeHandler.obtainMessage(0, port, 0, data).sendToTarget();
        }
    }
}
