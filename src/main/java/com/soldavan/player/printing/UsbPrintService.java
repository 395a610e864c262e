/*
 * Bound Android service that connects to the first attached ESC/POS USB printer and prints text
 * that clients send through a Messenger. onCreate finds a printer and asks for USB permission, and
 * the result arrives as a broadcast; only on a grant does the receiver build the connection and
 * the printer, so print requests that arrive earlier are dropped. Clients bind, get the Messenger
 * from onBind, and send MSG_SEND messages carrying UTF-8 text bytes.
 */
package com.soldavan.player.printing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.dantsu.escposprinter.EscPosPrinter;
import com.dantsu.escposprinter.connection.usb.UsbConnection;
import com.dantsu.escposprinter.connection.usb.UsbPrintersConnections;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

import java.lang.ref.WeakReference;

public class UsbPrintService extends Service {
    private static final String TAG = UsbPrintService.class.getSimpleName();
    /**
     * Used both in the permission PendingIntent and in the receiver's filter; the two must match
     * or the grant is never seen.
     */
    private static final String ACTION_USB_PERMISSION = "com.usb.sample.USB_PERMISSION";

    UsbConnection usbConnection;
    /**
     * Null until permission is granted and the printer is built; MSG_SEND checks it and skips
     * printing while it is null.
     */
    EscPosPrinter printer;

    /**
     * Values for Message.what; only MSG_SEND does any work, and the other codes are accepted and
     * ignored.
     */
    public static final int MSG_REGISTER_CLIENT = 1;
    public static final int MSG_UNREGISTER_CLIENT = 2;
    public static final int MSG_SEND = 3;
    public static final int MSG_READY = 4;
    public static final int MSG_STOP = 5;

    final Messenger mMessenger = new Messenger(new IncomingHandler(this));

    private static class IncomingHandler extends Handler {
        /**
         * Weak reference so that the Messenger or a queued message does not keep a destroyed
         * service alive; handleMessage returns early once it is cleared.
         */
        private final WeakReference<UsbPrintService> mRef;

        IncomingHandler(UsbPrintService service) {
            mRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            UsbPrintService srv = mRef.get();
            if (srv == null) return;

            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                case MSG_UNREGISTER_CLIENT:
                    break;
                case MSG_SEND:
                    if (srv.printer != null) {
                        try {
                            // arg1 of 1 prints and cuts the paper; any other value, e.g. 0, prints
                            // without cutting.
                            if (msg.arg1 == 1) {
                                // obj must be a byte[] of UTF-8 text in the library's
                                // formatted-text markup; a wrong type throws ClassCastException,
                                // which the catch below handles.
                                srv.printer.printFormattedTextAndCut(new String((byte[]) msg.obj, "UTF-8"));
                            } else {
                                srv.printer.printFormattedText(new String((byte[]) msg.obj, "UTF-8"));
                            }
                        } catch (Exception e) {
                            // Print and conversion errors are only logged, and the client gets no
                            // reply either way.
                            Log.w(TAG, e);
                        }
                    }
                    break;
                case MSG_STOP:
                case MSG_READY:
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbPrintService.ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    // A missing extra counts as a denial; on denial nothing is built and no new
                    // request is made, so the service stays without a printer.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if(usbManager != null && usbDevice != null){
                            usbConnection = new UsbConnection(usbManager, usbDevice);
                            try {
                                // Per the library constructor: 203 dpi, 48 mm printable width, 32
                                // characters per line. If connecting fails, the exception is
                                // logged and printer keeps its previous value.
                                printer = new EscPosPrinter(usbConnection, 203, 48f, 32);
                            } catch (EscPosConnectionException e) {
                                Log.w(TAG, e);
                            }
                        }
                    }
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // Returns null when no printer is attached; then no permission is requested and the
        // service never gets a printer.
        UsbConnection usbConnection = UsbPrintersConnections.selectFirstConnected(this);
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

        if (usbConnection != null && usbManager != null) {
            PendingIntent permissionIntent = null;
            // The explicit package keeps the broadcast inside this app, so the not-exported
            // receiver can get it.
            Intent usbPermissionIntent = new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName());
            // FLAG_MUTABLE lets the system add the device and grant extras that onReceive reads.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // For API 31 and above, use FLAG_MUTABLE
                permissionIntent = PendingIntent.getBroadcast(this, 0,
                        usbPermissionIntent, PendingIntent.FLAG_MUTABLE);
            } else {
                // For API 30 and below, also FLAG_MUTABLE
                permissionIntent = PendingIntent.getBroadcast(this, 0,
                        usbPermissionIntent, PendingIntent.FLAG_MUTABLE);
            }

            IntentFilter filter = new IntentFilter(UsbPrintService.ACTION_USB_PERMISSION);
            // Registered before requestPermission so that the result broadcast has a receiver when
            // it arrives.
            ContextCompat.registerReceiver(this, usbReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

            usbManager.requestPermission(usbConnection.getDevice(), permissionIntent);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only a connection made by the permission receiver is closed here.
        if (this.usbConnection != null) {
            if (this.usbConnection.isConnected()) {
                this.usbConnection.disconnect();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }
}
