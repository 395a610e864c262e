/*
 * Kinds of playlist, with a parser that turns type text into a constant.
 */
package com.soldavan.player.api;

public enum PlaylistType {
    GALLERY(0),
    IMAGE(1),
    TICKER(2),
    TEMPLATE(3);
    
    /**
     * Matches exact, case-sensitive text, so "Template" gives TEMPLATE; any other text, including
     * null, returns null rather than a default.
     */
    public static PlaylistType fromString(String type) {
	if ("Gallery".equals(type)) {
	    return GALLERY;
	} else if ("Image".equals(type)) {
	    return IMAGE;
	} else if ("Ticker".equals(type)) {
	    return TICKER;
       } else if ("Template".equals(type)) {
	    return TEMPLATE;
	} else {
	    return null;
	}
    }

    private PlaylistType(int value) {
    }
}
