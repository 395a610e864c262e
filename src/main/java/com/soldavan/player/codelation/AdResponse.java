/*
 * Empty response type; cancellation delivers null in its place.
 */
package com.soldavan.player.codelation;

public class AdResponse {
}
