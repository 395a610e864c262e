/*
 * No fields: Gson writes it as {} and skips incoming keys.
 */
package com.soldavan.player.placeexchange.adrequest;

public class Ext__1 {


}
