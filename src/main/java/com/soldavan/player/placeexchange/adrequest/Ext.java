/*
 * Declares no fields, so Gson writes it as {} and ignores incoming keys.
 */
package com.soldavan.player.placeexchange.adrequest;

public class Ext {


}
