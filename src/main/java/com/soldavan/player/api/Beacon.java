/*
 * Read-only view of one detected beacon: its identifiers, signal readings, distance and
 * coordinates, tags, MAC address, dwell time, the BeaconUser tied to it and a device id.
 */
package com.soldavan.player.api;

import java.util.Date;

public interface Beacon {
    /**
     * The two event codes sit in separate bits, 0x0010 and 0x0020, so a value carrying both reads
     * as 0x0030 and each can be tested with a mask.
     */
    public static final int EVENT_TYPE_ENTER = 0x0010;
    public static final int EVENT_TYPE_EXIT = 0x0020;

    int getId();
    String getInstanceId();
    String getBluetoothName();
    String getName();
    String getDescription();
    String getNamespace();
    String getId1();
    String getId2();
    String getId3();
    Date getTimestamp();
    String getUuid();
    String getMajor();
    String getMinor();
    int getTxPower();
    int getRssi();
    int getManufacturer();
    double getDistance();
    double getLatitude();
    double getLongitude();
    String[] getTags();
    String getMacAddress();
    int getPingType();
    long getDwell();
    BeaconUser getUser();
    int getDeviceId();
}
