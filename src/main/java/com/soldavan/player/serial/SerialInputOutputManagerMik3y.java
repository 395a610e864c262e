/*
 * Runs a reader thread and a writer thread over one UsbSerialPort; the two share the running flag,
 * the write queue and the port. start launches both. stop, or the first error while running,
 * clears running, queues the STOP marker to wake a writer blocked in take, and closes the port.
 * The reader notices within one read timeout or when its read fails. Each callback reads the
 * volatile listener into a local once, so a concurrent setListener cannot null it between the
 * check and the call.
 */
package com.soldavan.player.serial;

import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Moves data for one serial port: a reader thread hands every chunk read to the listener, tagged
 * with the port number, and a writer thread sends what writeAsync queued.
 */
public class SerialInputOutputManagerMik3y {
    private static final String TAG = SerialInputOutputManagerMik3y.class.getSimpleName();
    /**
     * Both timeouts are in milliseconds, the unit the port's read and write take.
     */
    private static final int READ_TIMEOUT = 200;
    private static final int WRITE_TIMEOUT = 2000;
    /**
     * STOP is matched by identity, and writeAsync never queues an empty array, so no caller data
     * can be mistaken for it.
     */
    private static final byte[] STOP = new byte[0];

    public interface Listener {
        void onNewData(byte[] data, int port);

        void onRunError(Exception e, int port);
    }

    private final UsbSerialPort serialPort;
    private final LinkedBlockingQueue<byte[]> writeQueue = new LinkedBlockingQueue<>();
    private volatile Listener listener;
    private volatile boolean running;
    private Thread reader;
    private Thread writer;

    public SerialInputOutputManagerMik3y(UsbSerialPort serialPort, Listener listener) {
        this.serialPort = serialPort;
        this.listener = listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public synchronized void start() {
        // Calling start while already running does nothing.
        if (running) return;
        running = true;
        reader = new Thread(this::readLoop, TAG + ":read");
        writer = new Thread(this::writeLoop, TAG + ":write");
        reader.start();
        writer.start();
    }

    /** Stops both threads and closes the port. */
    public synchronized void stop() {
        if (!running) return;
        running = false;
        writeQueue.offer(STOP);
        try {
            serialPort.close();
        } catch (IOException e) {
            Log.d(TAG, "Close: " + e.getMessage());
        }
    }

    public void writeAsync(byte[] data) {
        if (data != null && data.length > 0) writeQueue.offer(data);
    }

    private void readLoop() {
        byte[] buffer = new byte[4096];
        try {
            while (running) {
                // A timeout returns 0. The loop then rechecks running, so a stop is seen within
                // about 200 ms.
                int count = serialPort.read(buffer, READ_TIMEOUT);
                Listener l = listener;
                if (count > 0 && l != null) {
                    // The buffer is reused by the next read, so the listener gets a copy trimmed
                    // to the bytes actually read.
                    l.onNewData(Arrays.copyOf(buffer, count), serialPort.getPortNumber());
                }
            }
        } catch (Exception e) {
            fail(e);
        }
    }

    private void writeLoop() {
        try {
            while (running) {
                byte[] data = writeQueue.take();
                if (data == STOP) break;
                serialPort.write(data, WRITE_TIMEOUT);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the writer then ends without calling the listener.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            fail(e);
        }
    }

    private void fail(Exception e) {
        // Once running is false, an error is not reported: for example, a read that fails after
        // stop closed the port, or an error in one thread after the other has already failed.
        if (!running) return;
        running = false;
        writeQueue.offer(STOP);
        try {
            serialPort.close();
        } catch (IOException closeError) {
            Log.d(TAG, "Close: " + closeError.getMessage());
        }
        Listener l = listener;
        if (l != null) l.onRunError(e, serialPort.getPortNumber());
    }
}
