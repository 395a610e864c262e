package com.soldavan.player.placeexchange.adrequest;

/**
 * No caller sets a field, so it reads any object and writes {}.
 */
public class AdFormat {


}
