/*
 * Holds no fields, so Gson reading JSON into it keeps none of the object's properties.
 */
package com.soldavan.player.twitter;

public class Attributes {



}
