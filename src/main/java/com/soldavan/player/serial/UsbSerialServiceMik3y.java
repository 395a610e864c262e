/*
 * Android bound service that finds attached USB serial devices, opens the first port of each with
 * settings from shared preferences, and runs one SerialInputOutputManagerMik3y per opened port.
 * Managers are stored under keys 0, 1, 2 and so on, in the order found during one scan. A client
 * binds to get the Messenger, registers with MSG_REGISTER_CLIENT and sends bytes with MSG_SEND.
 * Data read from a port comes back to registered clients through onNewData as
 * MESSAGE_FROM_SERIAL_PORT. USB attach and permission broadcasts close everything and rescan;
 * detach stops all managers.
 */
package com.soldavan.player.serial;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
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

import com.google.android.gms.common.util.ArrayUtils;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class UsbSerialServiceMik3y extends Service implements SerialInputOutputManagerMik3y.Listener {

    /**
     * Intent actions broadcast to the app about USB state; usbReceiver sends the
     * permission-granted, permission-not-granted and disconnected ones.
     */
    public final static String
            ACTION_USB_PERMISSION_GRANTED = "com.felhr.usbservice.USB_PERMISSION_GRANTED",
            ACTION_USB_PERMISSION_NOT_GRANTED = "com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED",
            ACTION_USB_DISCONNECTED = "com.felhr.usbservice.USB_DISCONNECTED",
            ACTION_NO_USB = "com.felhr.usbservice.NO_USB",
            ACTION_USB_NOT_SUPPORTED = "com.felhr.usbservice.USB_NOT_SUPPORTED",
            ACTION_USB_DEVICE_NOT_WORKING = "com.felhr.connectivityservices.ACTION_USB_DEVICE_NOT_WORKING",
            ACTION_CDC_DRIVER_NOT_WORKING = "com.felhr.connectivityservices.ACTION_CDC_DRIVER_NOT_WORKING",
            ACTION_USB_READY = "com.felhr.connectivityservices.USB_READY";

    /**
     * Action of the PendingIntent given to requestPermission; setFilter registers the same action,
     * so the system's answer comes back to usbReceiver.
     */
    private final static String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    private static final String TAG = UsbSerialServiceMik3y.class.getSimpleName();

    /**
     * Values of Message.what sent to clients; they reuse numbers from the client codes below, so a
     * value's meaning depends on the direction of the message.
     */
    public static final int
            CTS_CHANGE = 1,
            DSR_CHANGE = 2,
            MESSAGE_FROM_SERIAL_PORT = 0;

    // Message codes exchanged with clients.
    public static final int
            MSG_REGISTER_CLIENT = 1,
            MSG_UNREGISTER_CLIENT = 2,
            MSG_SEND = 3,
            MSG_READY = 4,
            MSG_STOP = 5,
            SERIAL_READY = 6,
            SERIAL_STOPPED = 7;

    // Indicates if the service is running.
    public static boolean SERVICE_CONNECTED = false;

    // Define a Handler which will receive messages from clients.
    final Messenger mMessenger = new Messenger(new IncomingHandler(this));

    // Keeps track of all current registered clients.
    private ArrayList<Messenger> mClients = new ArrayList<>();

    private Handler writeHandler;

    /**
     * Assigned in onCreate before the first scan; findSerialPortDevice depends on it.
     */
    private UsbManager usbManager;
    /**
     * Connections opened by the current scan, kept so closeAll can close them.
     */
    private List<UsbDeviceStatus> devices = new ArrayList<>();
    /**
     * Port key to running manager. onRunError can remove entries while other code iterates the
     * values, which a concurrent map allows.
     */
    private ConcurrentMap<Integer, SerialInputOutputManagerMik3y> ioManagers = new ConcurrentHashMap<>();

    /**
     * Receives broadcasted intents
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case ACTION_USB_PERMISSION:
                    boolean granted = intent.getExtras().getBoolean(UsbManager.EXTRA_PERMISSION_GRANTED);
                    if (granted) { // User accepted our USB connection. Try to open the device as a serial port
                        // The newly permitted device is opened in a full rescan, so every port is
                        // closed first and port keys are reassigned from 0.
                        UsbSerialServiceMik3y.this.closeAll();
                        UsbSerialServiceMik3y.this.findSerialPortDevice();
                        context.sendBroadcast(new Intent(ACTION_USB_PERMISSION_GRANTED));
                    } else { // User not accepted our USB connection.
                        context.sendBroadcast(new Intent(ACTION_USB_PERMISSION_NOT_GRANTED));
                    }
                    break;
                case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                    // Rescans all devices, not only the one just attached, after closing those already open.
                    UsbSerialServiceMik3y.this.closeAll();
                    UsbSerialServiceMik3y.this.findSerialPortDevice();
                    break;
                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                    // Detach stops every manager, not only the detached device's; the connections
                    // in devices stay open until the next closeAll.
                    for (SerialInputOutputManagerMik3y ioManager : ioManagers.values()) {
                        ioManager.setListener(null); // prevent access to disconnected device
                        ioManager.stop();
                    }
                    ioManagers.clear();
                    context.sendBroadcast(new Intent(ACTION_USB_DISCONNECTED));
                    break;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Created");
        UsbSerialServiceMik3y.SERVICE_CONNECTED = true;
        // The receiver is registered before the scan, so the answer to a permission request made
        // during the scan is delivered.
        setFilter();
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        findSerialPortDevice();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Destroyed");
        // Stops the managers and closes connections while the service still owns them, before the
        // receiver is removed.
        closeAll();
        unregisterReceiver(usbReceiver);
        UsbSerialServiceMik3y.SERVICE_CONNECTED = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Return the interface.
        return mMessenger.getBinder();
    }

    /**
     * Static, holding the service only weakly, so the Messenger's reference to this handler does
     * not keep a destroyed service alive; messages arriving after that are dropped.
     */
    private static class IncomingHandler extends Handler {
        private final WeakReference<UsbSerialServiceMik3y> mRef;

        IncomingHandler(UsbSerialServiceMik3y usbSerialService) {
            super();
            mRef = new WeakReference<>(usbSerialService);
        }

        @Override
        public void handleMessage(Message msg) {
            UsbSerialServiceMik3y service = mRef.get();
            if (service != null) {
                switch (msg.what) {

                    case MSG_REGISTER_CLIENT:
                        synchronized (service) {
                            // A client is added only when none is registered, so at most one
                            // client gets messages; a second registration is ignored until the
                            // first unregisters or its send fails.
                            if (service.mClients.isEmpty()) {
                                service.mClients.add(msg.replyTo);
                            }
                        }
                        break;

                    case MSG_UNREGISTER_CLIENT:
                        synchronized (service) {
                            service.mClients.remove(msg.replyTo);
                        }
                        break;

                    // The Bundle carries "data" bytes and an int "port". A negative port writes to
                    // every manager; for example, port -1 with keys 0 and 1 queues the bytes on
                    // both. An unknown key is ignored.
                    case MSG_SEND:
                        Bundle data = (Bundle) msg.obj;
                        byte[] tx = data.getByteArray("data");
                        int port = data.getInt("port");
                        if (port < 0) {
                            for (SerialInputOutputManagerMik3y ioManager : service.ioManagers.values()) {
                                ioManager.writeAsync(tx);
                            }
                        } else if (service.ioManagers.containsKey(port)) {
                            service.ioManagers.get(port).writeAsync(tx);
                        }
                        break;

                    case MSG_READY:
                        break;

                    // Only tells clients SERIAL_STOPPED; no manager or connection is stopped here.
                    case MSG_STOP:
                        service.sendClientMessage(Message.obtain(null, SERIAL_STOPPED));
                        break;

                    default:
                        super.handleMessage(msg);
                }
            }
        }
    }

    /**
     * Forwards the bytes and the port number given by the manager to clients under the "data" and
     * "port" keys that MSG_SEND also uses.
     */
    @Override
    public void onNewData(byte[] data, int port) {
        Bundle bundle = new Bundle();
        bundle.putInt("port", port);
        bundle.putByteArray("data", data);
        sendClientMessage(Message.obtain(null, MESSAGE_FROM_SERIAL_PORT, bundle));
    }

    /**
     * Drops the manager stored under key i; its connection stays in devices until closeAll. The
     * client message is posted to the main looper so it is sent from the main thread.
     */
    @Override
    public void onRunError(Exception e, int i) {
        Log.w(TAG, "Run error", e);
        ioManagers.remove(i);
        new Handler(Looper.getMainLooper()).post(() -> sendClientMessage(Message.obtain(null, SERIAL_STOPPED)));
    }

    /**
     * Listeners are cleared before stop so a stopping manager cannot call back into the service.
     * Both collections are emptied, so the next scan starts port keys at 0 again.
     */
    private void closeAll() {
        for (SerialInputOutputManagerMik3y ioManager : ioManagers.values()) {
            ioManager.setListener(null);
            ioManager.stop();
        }
        ioManagers.clear();
        for (UsbDeviceStatus status : devices) {
            if (status.usbDeviceConnection != null) {
                status.usbDeviceConnection.close();
            }
        }
        devices.clear();
    }

    public boolean contains(int[] elements, int element){
        return ArrayUtils.contains(elements, element);
    }

    /**
     * Reads the serial settings from preferences as strings; a non-numeric stored value makes
     * parseInt throw. Returns false only when no USB device is attached at all, and true
     * otherwise, even when no port was opened.
     */
    private boolean findSerialPortDevice() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int pref_baud_rate = Integer.parseInt(prefs.getString("pref_serial_baud_rate", "9600"));
        int pref_data_bits = Integer.parseInt(prefs.getString("pref_serial_data_bits", "8"));
        int pref_parity = Integer.parseInt(prefs.getString("pref_serial_parity", "0"));
        int pref_stop_bits = Integer.parseInt(prefs.getString("pref_serial_stop_bits", "1"));
        int pref_flow_control = Integer.parseInt(prefs.getString("pref_serial_flow_control", "0"));

        // Find all available drivers from attached devices.
        UsbSerialProber prober = UsbSerialProber.getDefaultProber();
        List<UsbSerialDriver> standardDrivers = prober.findAllDrivers(usbManager);
        // Returns false only when no USB device is attached, before any device is tried.
        if (usbManager.getDeviceList().isEmpty()) {
            return false;
        }
        // Incremented only after a port opens, so keys stay dense: with three devices where the
        // second has no driver, the others get keys 0 and 1.
        int portNum = 0;
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            Log.d(TAG, "Device: " + device.getVendorId() + " " + device.getProductId());
            // The default prober is tried first and CustomProber only for devices it does not
            // recognise.
            UsbSerialDriver driver = UsbSerialProber.getDefaultProber().probeDevice(device);
            if (driver == null) {
                driver = CustomProber.getCustomProber().probeDevice(device);
            }
            if (driver == null) {
                Log.w(TAG, "USB serial connection failed: Driver not found");
                continue;
            }
            Log.d(TAG, "Found " + driver.getPorts().size() + " USB serial devices");
            // openDevice returns null when the app lacks permission; a null with permission
            // granted means the device itself could not be opened.
            UsbDeviceConnection connection = usbManager.openDevice(driver.getDevice());
            if (connection == null && usbManager.hasPermission(driver.getDevice())) {
                Log.w(TAG, "USB serial connection failed: Failed to open USB serial device");
                continue;
            }

            // Request permission if the device could not be opened without it.
            if (connection == null && !usbManager.hasPermission(driver.getDevice())) {
                PendingIntent pi = PendingIntent.getBroadcast(this, 0,
                        new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName()), PendingIntent.FLAG_MUTABLE);
                usbManager.requestPermission(driver.getDevice(), pi);
                continue;
            }

            // Add every driver, which has at least one port, to the list.
            List<UsbSerialPort> ports = driver.getPorts();
            if (ports.isEmpty()) {
                connection.close();
                continue;
            }
            try {
                // Only the first port of a multi-port driver is used.
                UsbSerialPort usbSerialPort = ports.get(0);
                usbSerialPort.open(connection);
                try {
                    // A driver that cannot set parameters is logged, and its port is still used
                    // with its current settings.
                    usbSerialPort.setParameters(pref_baud_rate, pref_data_bits, pref_stop_bits, pref_parity);
                } catch (UnsupportedOperationException e) {
                    Log.w(TAG, "Failed to set serial port parameters", e);
                }
                SerialInputOutputManagerMik3y ioManager = new SerialInputOutputManagerMik3y(usbSerialPort, this);
                ioManagers.put(portNum++, ioManager);
                UsbDeviceStatus deviceStatus = new UsbDeviceStatus(driver.getDevice());
                deviceStatus.usbDeviceConnection = connection;
                devices.add(deviceStatus);
            } catch (IOException e) {
                Log.w(TAG, "USB serial connection failed: Failed to open serial port", e);
                connection.close();
            }
        }

        // Managers start only after the scan completes, so all opened ports begin reading
        // together.
        for (SerialInputOutputManagerMik3y ioManager : ioManagers.values()) {
            ioManager.start();
        }

        return true;
    }

    private void setFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        // Not exported, so other apps cannot deliver these actions to the receiver.
        ContextCompat.registerReceiver(this, usbReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Synchronized on the service, the same lock the handler holds while registering and
     * unregistering clients. Each client gets a copy made with Message.obtain, since one Message
     * instance can be queued only once.
     */
    private synchronized void sendClientMessage(Message msg) {
        for (int i = mClients.size() - 1; i >= 0; i--) {
            try {
                mClients.get(i).send(Message.obtain(msg));
            } catch (RemoteException e) {
                // The client is dead. Remove it from the list; we are going through the list from back to front so this is safe to do inside the loop.
                mClients.remove(i);
            }
        }
    }

    /* Write data to the serial port. */
    public void write(byte[] bytes, int port) {
        // An unknown port does nothing; unlike MSG_SEND, a negative port is not treated as every
        // port.
        if (ioManagers.get(port) != null)
            ioManagers.get(port).writeAsync(bytes);
    }

    /**
     * Pairs a device with its open connection; equals compares only device ids.
     */
    private class UsbDeviceStatus {
        public UsbDevice usbDevice;
        public UsbDeviceConnection usbDeviceConnection;
        public boolean open;

        public UsbDeviceStatus(UsbDevice usbDevice) {
            this.usbDevice = usbDevice;
        }

        @Override
        public boolean equals(Object obj) {
            return ((UsbDeviceStatus) obj).usbDevice.getDeviceId() == usbDevice.getDeviceId();
        }
    }

    private class PendingUsbPermission {
        public UsbDeviceStatus usbDeviceStatus;
        public PendingIntent pendingIntent;
    }

}
