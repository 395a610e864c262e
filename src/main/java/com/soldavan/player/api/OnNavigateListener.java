/*
 * Callback offered a URI to navigate to, answering with a boolean that its caller acts on.
 */
package com.soldavan.player.api;

public interface OnNavigateListener {
    boolean onNavigate(String uri);
}
