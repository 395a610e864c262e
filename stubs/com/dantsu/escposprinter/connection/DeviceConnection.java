/*
 * Stand-in for DantSu ESC/POS ThermalPrinter's DeviceConnection (not served by Maven Central):
 * collects bytes with write() and sends them with send().
 */
package com.dantsu.escposprinter.connection;

import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

import java.io.ByteArrayOutputStream;

public abstract class DeviceConnection {
    protected final ByteArrayOutputStream data = new ByteArrayOutputStream();

    public abstract DeviceConnection connect() throws EscPosConnectionException;

    public abstract DeviceConnection disconnect();

    public abstract boolean isConnected();

    public void write(byte[] bytes) {
        data.write(bytes, 0, bytes.length);
    }

    public abstract void send() throws EscPosConnectionException;
}
