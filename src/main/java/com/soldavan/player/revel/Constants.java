/*
 * Holds fixed values in nested holder classes whose private constructors stop them from being
 * instantiated.
 */
package com.soldavan.player.revel;

public class Constants {

	private Constants() {}

	/**
	 * Device capability flags.
	 */
	public class DeviceCaps {
		
		/**
		 * Each flag is a single bit, so capabilities combine with bitwise OR: IMAGE | VIDEO |
		 * TICKER is 7, and caps & VIDEO is nonzero when video is supported.
		 */
		private DeviceCaps() {}
		public static final int NONE = 0;
		public static final int IMAGE = 1;
		public static final int VIDEO = 2;
		public static final int TICKER = 4;
		public static final int CLOCK = 16;
		public static final int WEATHER = 8;
		public static final int STATIC_IMAGE = 32;
		public static final int FLASH = 64;
		public static final int WEB = 128;
		public static final int TV = 256;
		public static final int TEMPLATE = 512;
		public static final int MOTION = 1024;
		public static final int BEACON = 2048;
		public static final int AUDIENCE = 4096;
	}
	
	/**
	 * Supported content types 
	 */
	public class SourceTypes {
		public static final String IMAGE = "Image";
	}
	
}
