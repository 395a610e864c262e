package com.soldavan.player.aeris;

/**
 * Filled by Gson from the "place" key: the station's place name, state and country.
 */
public class Place {
    private String name;
    private String state;
    private String country;
}
