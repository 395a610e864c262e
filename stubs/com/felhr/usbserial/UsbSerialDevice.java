/*
 * Stand-in for felhr UsbSerial's UsbSerialDevice (not served by Maven Central): one serial port on
 * a USB device with a bulk in/out interface (CDC ACM or vendor class). It claims the interfaces,
 * sets the line coding with the CDC SET_LINE_CODING request, writes with bulk transfers and reads
 * with a UsbRequest.
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;

public class UsbSerialDevice {
    private static final int WRITE_TIMEOUT = 2000;

    private final UsbDevice device;
    private final UsbDeviceConnection connection;
    private final UsbInterface controlInterface;
    private final UsbInterface dataInterface;
    private final UsbEndpoint inEndpoint;
    private final UsbEndpoint outEndpoint;
    private UsbRequest readRequest;
    private volatile boolean open;
    private SerialInputStream inputStream;
    private SerialOutputStream outputStream;

    private UsbSerialDevice(UsbDevice device, UsbDeviceConnection connection, UsbInterface controlInterface,
                            UsbInterface dataInterface, UsbEndpoint in, UsbEndpoint out) {
        this.device = device;
        this.connection = connection;
        this.controlInterface = controlInterface;
        this.dataInterface = dataInterface;
        this.inEndpoint = in;
        this.outEndpoint = out;
    }

    /** A port for the device if it has an interface with a bulk in/out pair, else null. */
    static UsbSerialDevice create(UsbDevice device, UsbDeviceConnection connection) {
        // Any interface with a bulk in/out pair is taken as the port. The library instead picks a
        // chip driver (FTDI, CP210x, PL2303, CH34x or CDC) from the device's vendor and product
        // ids.
        UsbInterface control = null;
        UsbInterface data = null;
        UsbEndpoint in = null;
        UsbEndpoint out = null;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_COMM && control == null) control = intf;
            UsbEndpoint bulkIn = null, bulkOut = null;
            for (int e = 0; e < intf.getEndpointCount(); e++) {
                UsbEndpoint ep = intf.getEndpoint(e);
                if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) bulkIn = ep;
                else bulkOut = ep;
            }
            if (data == null && bulkIn != null && bulkOut != null) {
                data = intf;
                in = bulkIn;
                out = bulkOut;
            }
        }
        return data == null ? null : new UsbSerialDevice(device, connection, control, data, in, out);
    }

    boolean open(int baudRate, int dataBits, int stopBits, int parity) {
        if (controlInterface != null && !connection.claimInterface(controlInterface, true)) return false;
        if (!connection.claimInterface(dataInterface, true)) return false;
        readRequest = new UsbRequest();
        if (!readRequest.initialize(connection, inEndpoint)) return false;
        // stop bits 1, 1.5 (3), 2 -> CDC codes 0, 1, 2; parity codes are the same in CDC
        byte stop = (byte) (stopBits == 3 ? 1 : stopBits == 2 ? 2 : 0);
        byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16),
                (byte) (baudRate >> 24), stop, (byte) parity, (byte) dataBits};
        int index = controlInterface != null ? controlInterface.getId() : 0;
        // Only the CDC SET_LINE_CODING request is sent, and its result is ignored. The library
        // sends each chip's own setup commands to FTDI, CP210x, PL2303 and CH34x adapters.
        connection.controlTransfer(0x21, 0x20, 0, index, lineCoding, lineCoding.length, 5000);
        inputStream = new SerialInputStream(this);
        outputStream = new SerialOutputStream(this);
        open = true;
        return true;
    }

    UsbDevice getDevice() {
        return device;
    }

    int readPacketSize() {
        return inEndpoint.getMaxPacketSize();
    }

    int readTransfer(byte[] buffer) throws IOException {
        if (!open) throw new IOException("Closed");
        ByteBuffer bb = ByteBuffer.wrap(buffer);
        if (!readRequest.queue(bb) || connection.requestWait() == null || !open) throw new IOException("Read failed");
        return bb.position();
    }

    void writeTransfer(byte[] data) throws IOException {
        if (!open) throw new IOException("Closed");
        int offset = 0;
        while (offset < data.length) {
            int length = Math.min(data.length - offset, Math.max(1, outEndpoint.getMaxPacketSize()));
            int sent = connection.bulkTransfer(outEndpoint, data, offset, length, WRITE_TIMEOUT);
            if (sent <= 0) throw new IOException("Write failed");
            offset += sent;
        }
    }

    public boolean isOpen() {
        return open;
    }

    public SerialInputStream getInputStream() {
        return inputStream;
    }

    public SerialOutputStream getOutputStream() {
        return outputStream;
    }

    public String getPortName() {
        return device.getDeviceName();
    }

    public void close() {
        if (!open) return;
        open = false;
        readRequest.close();
        connection.releaseInterface(dataInterface);
        if (controlInterface != null) connection.releaseInterface(controlInterface);
        connection.close();
    }
}
