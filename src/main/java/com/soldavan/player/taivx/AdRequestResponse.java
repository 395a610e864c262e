/*
 * Carries no data; TaivAdRequestTask only ever delivers null of this type.
 */
package com.soldavan.player.taivx;

@SuppressWarnings("unused")
public class AdRequestResponse {

}
