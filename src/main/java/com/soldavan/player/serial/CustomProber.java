package com.soldavan.player.serial;

import android.hardware.usb.UsbDevice;

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.ProbeTable;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialProber;

/**
 * Prober for serial devices the default prober does not recognise: a device that announces a
 * vendor-specific interface with a bulk in/out pair is driven as a CDC ACM port.
 */
public class CustomProber {
    private static final int USB_CLASS_VENDOR_SPEC = 0xff;

    public static UsbSerialProber getCustomProber() {
        return new UsbSerialProber(new ProbeTable()) {
            @Override
            public UsbSerialDriver probeDevice(UsbDevice device) {
                UsbSerialDriver driver = super.probeDevice(device);
                if (driver == null && CdcAcmSerialDriver.findDataInterface(device, USB_CLASS_VENDOR_SPEC) != null) {
                    driver = new CdcAcmSerialDriver(device);
                }
                return driver;
            }
        };
    }
}
