/*
 * Stand-in for felhr UsbSerial's SerialPortCallback (not served by Maven Central).
 */
package com.felhr.usbserial;

import java.util.List;

public interface SerialPortCallback {
    void onSerialPortsDetected(List<UsbSerialDevice> serialPorts);
}
