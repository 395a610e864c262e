/*
 * Gson model for an alert message, carrying its expiry both as raw text and as a Date, plus an
 * audible flag.
 */
package com.soldavan.player.json;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Alert {
    @SerializedName("Id")
    public String id;
    @SerializedName("Message")
    public String message;
    @SerializedName("Detail")
    public String detail;
    @SerializedName("Expires")
    public String expires;
    @SerializedName("ExpiresISO8601")
    public Date expiresDateTime;
    @SerializedName("IsAudible")
    public boolean audible;
}
