/*
 * Stand-in for felhr UsbSerial's SerialOutputStream (not served by Maven Central): writes go out as
 * bulk transfers; a failed write is logged, as the player calls it without a try.
 */
package com.felhr.usbserial;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;

public class SerialOutputStream extends OutputStream {
    private final UsbSerialDevice device;

    SerialOutputStream(UsbSerialDevice device) {
        this.device = device;
    }

    @Override
    public void write(int b) {
        write(new byte[]{(byte) b});
    }

    @Override
    public void write(byte[] data) {
        try {
            device.writeTransfer(data);
        } catch (IOException e) {
            Log.w("SerialOutputStream", "Write failed: " + e.getMessage());
        }
    }
}
