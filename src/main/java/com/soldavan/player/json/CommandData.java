/*
 * Gson wrapper for the command list stored under the "Commands" key.
 */
package com.soldavan.player.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CommandData {
    @SerializedName("Commands")
    public List<Command> commands;
}
