/*
 * Display region size and audio support, carried in each ad request.
 */
package com.soldavan.player.codelation;

public class DisplayArea {
  int height;
  boolean supports_audio;
  int width;
}
