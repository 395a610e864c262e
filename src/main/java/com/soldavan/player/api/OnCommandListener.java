/*
 * Callback added through Controller.addOnCommandListener, receiving a command name and its
 * argument as separate strings.
 */
package com.soldavan.player.api;

public interface OnCommandListener {
    void onCommand(String cmd, String arg);
}
