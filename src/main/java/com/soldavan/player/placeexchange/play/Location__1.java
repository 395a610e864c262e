package com.soldavan.player.placeexchange.play;

/**
 * No caller sets a field, so it reads any object and writes {}.
 */
public class Location__1 {


}
