/*
 * Stand-in for DantSu ESC/POS ThermalPrinter's UsbConnection (not served by Maven Central): sends
 * the collected bytes to the printer's bulk-out endpoint.
 */
package com.dantsu.escposprinter.connection.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

public class UsbConnection extends DeviceConnection {
    private final UsbManager usbManager;
    private final UsbDevice usbDevice;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint endpoint;

    public UsbConnection(UsbManager usbManager, UsbDevice usbDevice) {
        this.usbManager = usbManager;
        this.usbDevice = usbDevice;
    }

    public UsbDevice getDevice() {
        return usbDevice;
    }

    @Override
    public boolean isConnected() {
        return connection != null;
    }

    @Override
    public UsbConnection connect() throws EscPosConnectionException {
        if (isConnected()) return this;
        usbInterface = UsbPrintersConnections.printerInterface(usbDevice);
        if (usbInterface == null) throw new EscPosConnectionException("No printer interface");
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint ep = usbInterface.getEndpoint(i);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                endpoint = ep;
            }
        }
        if (endpoint == null) throw new EscPosConnectionException("No bulk-out endpoint");
        UsbDeviceConnection c = usbManager.openDevice(usbDevice);
        if (c == null) throw new EscPosConnectionException("Unable to open the USB printer");
        if (!c.claimInterface(usbInterface, true)) {
            c.close();
            throw new EscPosConnectionException("Unable to claim the printer interface");
        }
        connection = c;
        return this;
    }

    @Override
    public UsbConnection disconnect() {
        data.reset();
        if (connection != null) {
            connection.releaseInterface(usbInterface);
            connection.close();
            connection = null;
        }
        return this;
    }

    @Override
    public void send() throws EscPosConnectionException {
        if (!isConnected()) throw new EscPosConnectionException("Not connected");
        byte[] bytes = data.toByteArray();
        data.reset();
        int offset = 0;
        while (offset < bytes.length) {
            int length = Math.min(bytes.length - offset, 16384);
            int sent = connection.bulkTransfer(endpoint, bytes, offset, length, 5000);
            if (sent <= 0) throw new EscPosConnectionException("Unable to send to the USB printer");
            offset += sent;
        }
    }
}
