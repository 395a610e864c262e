/*
 * Mutable carrier for one ping. PingTask reads it, adds TxBytes and RxBytes to meta, and recycles
 * snap and sets it to null.
 */
package com.soldavan.player.revel;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

public class PingData {

    public int state;
    public String registrationKey;
    public String ipAddress;
    public String macAddress;
    public String serviceUrl;
    public Bitmap snap;
    public String version;
    public String osVersion;
    public String currentSchedule;
    public long uptime;
    public long deviceTime;
    public Map<String, Object> meta = new HashMap<String, Object>();
    
}
