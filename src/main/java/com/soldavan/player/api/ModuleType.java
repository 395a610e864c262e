/*
 * Kinds of template module, one constant per control type, with a parser that turns type name text
 * into a constant.
 */
package com.soldavan.player.api;

public enum ModuleType {
    UNKNOWN(-1),
    GALLERY(0),
    IMAGE(1),
    TICKER(2),
    WEATHER(3),
    CLOCK(4),
    STATIC_IMAGE(5),
    FLASH(6),
    WEB(7),
    TV(8),
    KEYBOARD(9),
    TEXT(10),
    RICH_TEXT(11),
    HOT_SPOT(12),
    QR_CODE(13),
    GADGET(14),
    SCROLL_VIEWER(15);
    
    /**
     * Matches exact, case-sensitive text, so "StaticImage" gives STATIC_IMAGE while "staticimage"
     * or "Static_Image" match nothing. Each test calls equals on the literal, so a null type falls
     * through without an exception.
     */
    public static ModuleType fromString(String type) {
	if ("Gallery".equals(type)) {
	    return GALLERY;
	} else if ("Image".equals(type)) {
	    return IMAGE;
	} else if ("Ticker".equals(type)) {
	    return TICKER;
	} else if ("Weather".equals(type)) {
	    return WEATHER;
	} else if ("Clock".equals(type)) {
	    return CLOCK;
	} else if ("StaticImage".equals(type)) {
	    return STATIC_IMAGE;
	} else if ("Flash".equals(type)) {
	    return FLASH;
	} else if ("Web".equals(type)) {
	    return WEB;
	} else if ("TV".equals(type)) {
	    return TV;
	} else if ("Keyboard".equals(type)) {
	    return KEYBOARD;
	} else if ("Text".equals(type)) {
	    return TEXT;
	} else if ("RichText".equals(type)) {
	    return RICH_TEXT;
	} else if ("HotSpot".equals(type)) {
	    return HOT_SPOT;
	} else if ("QRCode".equals(type)) {
	    return QR_CODE;
	} else if ("Gadget".equals(type)) {
	    return GADGET;
	} else if ("ScrollViewer".equals(type)) {
	    return SCROLL_VIEWER;	    
	} else {
	    // Unknown or null text returns null, not UNKNOWN, so a caller that switches on the result
	    // must check for null first or the switch throws a NullPointerException.
	    return null;
	}
    }

    private ModuleType(int value) {
    }
}
