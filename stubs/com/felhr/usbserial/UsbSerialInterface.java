/*
 * Stand-in for felhr UsbSerial's UsbSerialInterface (the library is not served by Maven Central):
 * the callback types the player uses.
 */
package com.felhr.usbserial;

public interface UsbSerialInterface {
    interface UsbCTSCallback {
        void onCTSChanged(boolean state);
    }

    interface UsbDSRCallback {
        void onDSRChanged(boolean state);
    }
}
