/*
 * Postal address and coordinates of a device, as Device.getLocation returns it, plus the zone id
 * from getNwsZoneId.
 */
package com.soldavan.player.api;

public interface Location {
    String getAddress1();

    String getAddress2();

    String getCity();

    String getState();

    String getPostalCode();

    String getCountry();

    String getCounty();

    String getNwsZoneId();

    double getLatitude();

    double getLongitude();
}
