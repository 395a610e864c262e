/*
 * Holds the device settings block that Gson fills from the configuration's "deviceconfig" object.
 * Volume and brightness are boxed Integers, so they stay null when their keys are absent instead
 * of becoming zero.
 */
package com.soldavan.player.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DeviceConfig {
    @SerializedName("volume")
    public Integer volume;

    @SerializedName("brightness")
    public Integer brightness;

    @SerializedName("reboottime")
    public String rebootTime;

    @SerializedName("poweroncmd")
    public String powerOnCmd;

    @SerializedName("poweroffcmd")
    public String powerOffCmd;

    @SerializedName("serviceurl")
    public String serviceUrl;

    @SerializedName("displaycommands")
    public List<DisplayCommand> displayCommands;
}
