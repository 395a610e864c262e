/*
 * A location record filled by Gson and exposed through the api Location interface. Each getter
 * returns its field as parsed. Strings are null when absent, and the coordinates are 0.0 when
 * absent.
 */
package com.soldavan.player.json;

import com.google.gson.annotations.SerializedName;

public class Location implements com.soldavan.player.api.Location {
    public String address1;
    public String address2;
    public String city;
    public String state;
    /**
     * The JSON key is the lowercase "postalcode"; a key spelled "postalCode" would leave this
     * field null.
     */
    @SerializedName("postalcode")
    public String postalCode;
    public String country;
    public String county;
    /**
     * Read from the lowercase key "nwszoneid".
     */
    @SerializedName("nwszoneid")
    public String nwsZoneId;
    /**
     * The coordinates are primitives, so a missing coordinate reads as 0.0, the same as a real
     * zero.
     */
    public double latitude;
    public double longitude;

    @Override
    public String getAddress1() {
        return address1;
    }

    @Override
    public String getAddress2() {
        return address2;
    }

    @Override
    public String getCity() {
        return city;
    }

    @Override
    public String getState() {
        return state;
    }

    @Override
    public String getPostalCode() {
        return postalCode;
    }

    @Override
    public String getCountry() {
        return country;
    }

    @Override
    public String getCounty() {
        return county;
    }

    @Override
    public String getNwsZoneId() {
        return nwsZoneId;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }
}
