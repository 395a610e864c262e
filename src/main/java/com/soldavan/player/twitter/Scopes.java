/*
 * Declares an empty class; Gson reading into it keeps no JSON members.
 */
package com.soldavan.player.twitter;

public class Scopes {

}
