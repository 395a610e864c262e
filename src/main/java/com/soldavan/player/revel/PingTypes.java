/*
 * Ping type codes, each a single bit, so types can combine with bitwise OR: ALIVE | PLAYING is 5.
 */
package com.soldavan.player.revel;

public class PingTypes {

	public static final int ALIVE = 1;

	public static final int DOWNLOADING = 2;

	public static final int PLAYING = 4;

	public static final int MOTION = 8;

	public static final int BEACON_ENTER = 16;

	public static final int BEACON_EXIT = 32;

	public static final int AUDIENCE = 64;

	public static final int BLE = 128;

	public static final int WIFI = 256;

	public static final int FYI = 512;
	
}
