/*
 * Stand-in for usb-serial-for-android's CDC ACM driver (not served by Maven Central): one port that
 * writes with bulk transfers, reads with a UsbRequest on the bulk-in endpoint and sets the line
 * coding with the CDC SET_LINE_CODING request.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.os.Build;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeoutException;

public class CdcAcmSerialDriver implements UsbSerialDriver {
    private final UsbDevice device;
    private final UsbSerialPort port;

    public CdcAcmSerialDriver(UsbDevice device) {
        this.device = device;
        // Only one port, number 0, is made here, whereas the library's driver makes one port for
        // each CDC ACM function it finds on a composite device.
        this.port = new CdcAcmSerialPort(0);
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(port);
    }

    /** The first interface of the class (any class if negative) that has a bulk in and out pair. */
    public static UsbInterface findDataInterface(UsbDevice device, int interfaceClass) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            if ((interfaceClass < 0 || intf.getInterfaceClass() == interfaceClass)
                    && endpoint(intf, UsbConstants.USB_DIR_IN) != null
                    && endpoint(intf, UsbConstants.USB_DIR_OUT) != null) {
                return intf;
            }
        }
        return null;
    }

    static UsbEndpoint endpoint(UsbInterface intf, int direction) {
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint ep = intf.getEndpoint(i);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == direction) return ep;
        }
        return null;
    }

    class CdcAcmSerialPort implements UsbSerialPort {
        private final int portNumber;
        private UsbDeviceConnection connection;
        private UsbInterface controlInterface;
        private UsbInterface dataInterface;
        private UsbEndpoint readEndpoint;
        private UsbEndpoint writeEndpoint;
        private UsbRequest readRequest;

        CdcAcmSerialPort(int portNumber) {
            this.portNumber = portNumber;
        }

        @Override
        public UsbSerialDriver getDriver() {
            return CdcAcmSerialDriver.this;
        }

        @Override
        public int getPortNumber() {
            return portNumber;
        }

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (this.connection != null) throw new IOException("Already open");
            if (connection == null) throw new IOException("No connection");
            dataInterface = findDataInterface(device, UsbConstants.USB_CLASS_CDC_DATA);
            if (dataInterface == null) dataInterface = findDataInterface(device, -1);
            if (dataInterface == null) throw new IOException("No bulk in/out interface");
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                    controlInterface = device.getInterface(i);
                    break;
                }
            }
            if (controlInterface != null && !connection.claimInterface(controlInterface, true)) {
                throw new IOException("Cannot claim control interface");
            }
            if (!connection.claimInterface(dataInterface, true)) {
                throw new IOException("Cannot claim data interface");
            }
            readEndpoint = endpoint(dataInterface, UsbConstants.USB_DIR_IN);
            writeEndpoint = endpoint(dataInterface, UsbConstants.USB_DIR_OUT);
            readRequest = new UsbRequest();
            if (!readRequest.initialize(connection, readEndpoint)) {
                throw new IOException("Cannot set up the read request");
            }
            this.connection = connection;
        }

        @Override
        public void close() throws IOException {
            UsbDeviceConnection c = connection;
            if (c == null) throw new IOException("Already closed");
            connection = null;
            readRequest.close();
            c.releaseInterface(dataInterface);
            if (controlInterface != null) c.releaseInterface(controlInterface);
            c.close();
        }

        @Override
        public boolean isOpen() {
            return connection != null;
        }

        @Override
        public int read(byte[] dest, int timeout) throws IOException {
            UsbDeviceConnection c = connection;
            if (c == null) throw new IOException("Not open");
            ByteBuffer buffer = ByteBuffer.wrap(dest, 0, Math.min(dest.length, readEndpoint.getMaxPacketSize()));
            if (!readRequest.queue(buffer)) throw new IOException("Read request failed");
            UsbRequest done;
            try {
                // Below Android O the timeout is ignored and the read waits until the transfer
                // finishes; the library applies the timeout on every release.
                done = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && timeout > 0
                        ? c.requestWait(timeout) : c.requestWait();
            } catch (TimeoutException e) {
                readRequest.cancel();
                return 0;
            }
            if (done == null) throw new IOException("Connection closed");
            return buffer.position();
        }

        @Override
        public void write(byte[] src, int timeout) throws IOException {
            UsbDeviceConnection c = connection;
            if (c == null) throw new IOException("Not open");
            int offset = 0;
            while (offset < src.length) {
                int length = Math.min(src.length - offset, Math.max(1, writeEndpoint.getMaxPacketSize()));
                int sent = c.bulkTransfer(writeEndpoint, src, offset, length, timeout);
                // A failed or timed-out transfer gives a plain IOException here; the library
                // reports a write timeout as SerialTimeoutException with the bytes already sent.
                if (sent <= 0) throw new IOException("Write failed after " + offset + " bytes");
                offset += sent;
            }
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            if (connection == null) throw new IOException("Not open");
            if (baudRate <= 0 || dataBits < 5 || dataBits > 8 || parity < PARITY_NONE || parity > PARITY_SPACE) {
                // Bad values throw UnsupportedOperationException here, including the stop-bits
                // case below; the library's CDC ACM driver throws IllegalArgumentException for an
                // invalid baud rate, data bits, stop bits or parity.
                throw new UnsupportedOperationException("Unsupported parameters");
            }
            byte stop;
            switch (stopBits) {
                case STOPBITS_1: stop = 0; break;
                case STOPBITS_1_5: stop = 1; break;
                case STOPBITS_2: stop = 2; break;
                default: throw new UnsupportedOperationException("Unsupported stop bits " + stopBits);
            }
            byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16),
                    (byte) (baudRate >> 24), stop, (byte) parity, (byte) dataBits};
            int index = controlInterface != null ? controlInterface.getId() : 0;
            // class request to the interface: SET_LINE_CODING
            if (connection.controlTransfer(0x21, 0x20, 0, index, lineCoding, lineCoding.length, 5000) < 0) {
                throw new IOException("SET_LINE_CODING failed");
            }
        }
    }
}
