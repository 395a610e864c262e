/*
 * Holds the tz text and the elevation in two units, read by Gson from a Response's "profile"
 * object; accessors only read or assign.
 */
package com.soldavan.player.aeris;

public class Profile {
    private String tz;
    private float elevM;
    private float elevFT;

    public String getTz() {
        return tz;
    }

    public float getElevM() {
        return elevM;
    }

    public float getElevFT() {
        return elevFT;
    }

    public void setTz(String tz) {
        this.tz = tz;
    }

    public void setElevM(float elevM) {
        this.elevM = elevM;
    }

    public void setElevFT(float elevFT) {
        this.elevFT = elevFT;
    }
}
