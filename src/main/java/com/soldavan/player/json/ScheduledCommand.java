/*
 * Pairs a scheduled command name with its single string argument.
 */
package com.soldavan.player.json;

public class ScheduledCommand {
    public String name;
    public String arg;
}
