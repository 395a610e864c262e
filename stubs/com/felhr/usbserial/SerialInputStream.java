/*
 * Stand-in for felhr UsbSerial's SerialInputStream (not served by Maven Central): blocking reads of
 * single bytes, filled by UsbRequest transfers on the port's bulk-in endpoint.
 */
package com.felhr.usbserial;

import java.io.IOException;
import java.io.InputStream;

public class SerialInputStream extends InputStream {
    private final UsbSerialDevice device;
    private final byte[] buffer;
    private int position;
    private int count;

    SerialInputStream(UsbSerialDevice device) {
        this.device = device;
        this.buffer = new byte[Math.max(1, device.readPacketSize())];
    }

    /** The next byte (0..255), or -1 once the port is closed or fails. */
    @Override
    public int read() {
        while (position >= count) {
            try {
                count = device.readTransfer(buffer);
                position = 0;
            } catch (IOException e) {
                return -1;
            }
        }
        return buffer[position++] & 0xff;
    }

    @Override
    public int available() {
        return count - position;
    }
}
