/*
 * An empty class in the wunderground package with no fields or methods.
 */
package com.soldavan.player.wunderground;

public class Estimated {
}
