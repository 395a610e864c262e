/*
 * Checked exception that declares only a serialization id, carrying no extra data.
 */
package com.soldavan.player;

public class NotModifiedException extends Exception {
	
    private static final long serialVersionUID = 2516942660638942968L;

}
