/*
 * Gson model for a sighted Bluetooth beacon, exposed through the beacon interface. Most fields
 * bind to JSON keys spelled like the Java names; only pingType is mapped from "ping_type". The
 * getters hand fields back unchanged, except getTags, which splits the description into lines. An
 * optional nested user record travels with the beacon.
 */
package com.soldavan.player.json;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Beacon implements com.soldavan.player.api.Beacon {
	public int id;
    public String name;
    public String description;
    public int deviceId;
    public Date timestamp;
    /**
     * Deserialized but not exposed by any getter; it only shows up in toString.
     */
    public Date lastSeen;
    /**
     * The only field whose JSON name differs from its Java name.
     */
    @SerializedName("ping_type")
    public int pingType;
    public long dwell;
    public double latitude;
    public double longitude;
    public String macAddress;
    public int manufacturer;
    public String bluetoothName;
    public int rssi;
    /**
     * Taken from the JSON as is; nothing here derives it from rssi or txPower.
     */
    public double distance;
    public int txPower;
    public String id1;
    public String id2;
    public String id3;
    public String uuid;
    public String major;
    public String minor;
    public String namespace;
    public String instanceId;
    /**
     * Nested object filled by Gson; null when the JSON carries no user.
     */
    public BeaconUser user;
    
    @Override
    public int getId() {
        return id;
    }

    @Override
    public int getDeviceId() {
        return deviceId;
    }

    @Override
    public Date getTimestamp() {
        return timestamp;
    }

    @Override
    public int getPingType() {
        return pingType;
    }

    @Override
    public long getDwell() {
        return dwell;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public String getMacAddress() {
        return macAddress;
    }

    @Override
    public int getManufacturer() {
        return manufacturer;
    }

    @Override
    public String getBluetoothName() {
        return bluetoothName;
    }

    @Override
    public int getRssi() { return rssi; }

    @Override
    public int getTxPower() {
        return txPower;
    }

    @Override
    public double getDistance() {
        return distance;
    }

    @Override
    public String getId1() {
        return id1;
    }

    @Override
    public String getId2() {
        return id2;
    }

    @Override
    public String getId3() {
        return id3;
    }

    @Override
    public BeaconUser getUser() {
        return user;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String[] getTags() {
    	// A missing description yields an empty array rather than null, so callers can iterate
    	// without a check.
    	if (null == description) {
    		return new String[] {};
    	}
        // One tag per line: "lobby\nsale" gives ["lobby", "sale"], and a trailing newline adds no
        // empty tag because split drops trailing empty strings.
        return description.split("\n");
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    @Override
    public String getMajor() {
        return major;
    }

    @Override
    public String getMinor() {
        return minor;
    }

    @Override
    public String getNamespace() {
        return namespace;
    }

    @Override
    public String getInstanceId() {
        return instanceId;
    }


    @Override
    public String toString() {
        // Text for logging; uuid, major, minor, namespace and instanceId are left out, and user
        // prints through its own toString.
        return "Beacon{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", deviceId=" + deviceId +
                ", timestamp=" + timestamp +
                ", lastSeen=" + lastSeen +
                ", pingType=" + pingType +
                ", dwell=" + dwell +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", macAddress='" + macAddress + '\'' +
                ", manufacturer=" + manufacturer +
                ", bluetoothName='" + bluetoothName + '\'' +
                ", rssi=" + rssi +
                ", distance=" + distance +
                ", txPower=" + txPower +
                ", id1='" + id1 + '\'' +
                ", id2='" + id2 + '\'' +
                ", id3='" + id3 + '\'' +
                ", user=" + user +
                '}';
    }
}
