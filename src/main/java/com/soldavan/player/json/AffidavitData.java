/*
 * Gson wrapper holding the list found under the "Affidavits" key.
 */
package com.soldavan.player.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AffidavitData {
    @SerializedName("Affidavits")
    public List<Affidavit> affidavits;
}
