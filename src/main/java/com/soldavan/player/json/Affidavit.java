/*
 * Gson model pairing a file id with a timestamp through package-private fields.
 */
package com.soldavan.player.json;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Affidavit {
    @SerializedName("FileId")
    int fileId;
    @SerializedName("Timestamp")
    Date timestamp;
}
