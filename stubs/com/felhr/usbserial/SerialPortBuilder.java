/*
 * Stand-in for felhr UsbSerial's SerialPortBuilder (not served by Maven Central): opens every
 * attached USB device that has a serial (bulk in/out) interface and reports the open ports to the
 * callback. Devices without permission are asked for it and opened once it is granted.
 */
package com.felhr.usbserial;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class SerialPortBuilder {
    private static final String ACTION_USB_PERMISSION = "com.felhr.usbserial.USB_PERMISSION";

    private final SerialPortCallback callback;
    private final List<UsbSerialDevice> ports = new ArrayList<>();
    private int[] settings;
    private boolean receiverRegistered;

    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && settings != null) {
                openSerialPorts(ctx, settings[0], settings[1], settings[2], settings[3], settings[4]);
            }
        }
    };

    private SerialPortBuilder(SerialPortCallback callback) {
        this.callback = callback;
    }

    public static SerialPortBuilder createSerialPortBuilder(SerialPortCallback callback) {
        return new SerialPortBuilder(callback);
    }

    /** Opens the ports not yet open; returns false if no serial device is attached. */
    public synchronized boolean openSerialPorts(Context context, int baudRate, int dataBits, int stopBits,
                                                int parity, int flowControl) {
        this.settings = new int[]{baudRate, dataBits, stopBits, parity, flowControl};
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        boolean found = false;
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (isOpen(device)) {
                found = true;
                continue;
            }
            if (!usbManager.hasPermission(device)) {
                registerReceiver(context);
                PendingIntent pi = PendingIntent.getBroadcast(context, 0,
                        new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);
                usbManager.requestPermission(device, pi);
                continue;
            }
            UsbDeviceConnection connection = usbManager.openDevice(device);
            if (connection == null) continue;
            UsbSerialDevice port = UsbSerialDevice.create(device, connection);
            // flowControl is kept in settings only for the retry after permission and is never
            // applied to the port, whereas the library sets flow control on each port it opens.
            if (port == null || !port.open(baudRate, dataBits, stopBits, parity)) {
                connection.close();
                continue;
            }
            ports.add(port);
            found = true;
        }
        callback.onSerialPortsDetected(new ArrayList<>(ports));
        return found;
    }

    public synchronized boolean disconnectDevice(UsbDevice device) {
        for (UsbSerialDevice port : new ArrayList<>(ports)) {
            if (device != null && port.getDevice().getDeviceName().equals(device.getDeviceName())) {
                port.close();
                ports.remove(port);
                return true;
            }
        }
        return false;
    }

    public void unregisterListeners(Context context) {
        if (receiverRegistered) {
            receiverRegistered = false;
            context.unregisterReceiver(permissionReceiver);
        }
        for (UsbSerialDevice port : ports) port.close();
        ports.clear();
    }

    private boolean isOpen(UsbDevice device) {
        for (UsbSerialDevice port : ports) {
            if (port.getDevice().getDeviceName().equals(device.getDeviceName()) && port.isOpen()) return true;
        }
        return false;
    }

    private void registerReceiver(Context context) {
        if (receiverRegistered) return;
        receiverRegistered = true;
        ContextCompat.registerReceiver(context, permissionReceiver, new IntentFilter(ACTION_USB_PERMISSION),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }
}
