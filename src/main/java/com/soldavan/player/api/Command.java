/*
 * Name and argument pair, the shape Controller.getLastCommand returns.
 */
package com.soldavan.player.api;

public interface Command {
    String getName();

    String getArg();
}
