/*
 * A name/value pair filled by Gson and exposed through the api Option interface; either getter
 * returns null when its key was absent.
 */
package com.soldavan.player.json;

public class Option implements com.soldavan.player.api.Option {
    public String name;
    public String value;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getValue() {
        return value;
    }
}
