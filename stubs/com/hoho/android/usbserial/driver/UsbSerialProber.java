/*
 * Stand-in for usb-serial-for-android's UsbSerialProber (not served by Maven Central). The default
 * prober drives every device that offers a CDC data interface as a CDC ACM port; other probers look
 * devices up in their ProbeTable.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {
    private final ProbeTable probeTable;
    private final boolean probeCdc;

    public UsbSerialProber(ProbeTable probeTable) {
        this(probeTable, false);
    }

    private UsbSerialProber(ProbeTable probeTable, boolean probeCdc) {
        this.probeTable = probeTable;
        this.probeCdc = probeCdc;
    }

    public static UsbSerialProber getDefaultProber() {
        // The table is empty, so this default prober finds only CDC devices; the library's default
        // table also lists FTDI, CP21xx, Prolific and CH34x chips.
        return new UsbSerialProber(new ProbeTable(), true);
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            UsbSerialDriver driver = probeDevice(device);
            if (driver != null) drivers.add(driver);
        }
        return drivers;
    }

    public UsbSerialDriver probeDevice(UsbDevice device) {
        Class<? extends UsbSerialDriver> driverClass = probeTable.findDriver(device);
        if (driverClass != null) {
            try {
                return driverClass.getConstructor(UsbDevice.class).newInstance(device);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
        if (probeCdc && CdcAcmSerialDriver.findDataInterface(device, UsbConstants.USB_CLASS_CDC_DATA) != null) {
            return new CdcAcmSerialDriver(device);
        }
        return null;
    }
}
