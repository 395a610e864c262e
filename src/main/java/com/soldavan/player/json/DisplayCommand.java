/*
 * Pairs a display command name with its single string argument.
 */
package com.soldavan.player.json;

public class DisplayCommand {
    public String name;
    public String arg;
}
