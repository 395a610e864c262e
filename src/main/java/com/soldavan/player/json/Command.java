/*
 * Named command with one string argument, read from JSON by Gson and made Parcelable so it can be
 * passed inside intents.
 */
package com.soldavan.player.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Command implements Parcelable, com.soldavan.player.api.Command {
    @SerializedName("Name")
    public String name;
    @SerializedName("Arg")
    public String arg;

    public Command() {

    }

    public Command(String name, String arg) {
        this.name = name;
        this.arg = arg;
    }

    /**
     * Reads in the same order writeToParcel writes, name then arg; changing one order without the
     * other swaps the two values.
     */
    private Command(final Parcel in) {
        name = in.readString();
        arg = in.readString();
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(name);
        dest.writeString(arg);
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }


    /**
     * Required by the Parcelable contract so receivers can rebuild a Command from an intent extra.
     */
    public static final Parcelable.Creator<Command> CREATOR = new Parcelable.Creator<Command>() {
        public Command createFromParcel(final Parcel in) {
            return new Command(in);
        }

        public Command[] newArray(final int size) {
            return new Command[size];
        }
    };

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getArg() {
        return arg;
    }
}
