package com.soldavan.player;

import com.soldavan.player.api.GenderType;

/**
 * One face as the player keeps it: the engine's measurement of the face (dalbefen.Lib.FaceInfo)
 * and the time it was measured. Audience rows, the audience conditions and impressions read it.
 */
public class FaceInfo implements com.soldavan.player.api.FaceInfo {

    private final int trackingId;
    private final int trackingTime;
    private final int blink;
    private final int gender;
    private final int age;
    private final int smile;
    private final long timestamp;

    public FaceInfo(dalbefen.Lib.FaceInfo measured, long timestamp) {
        this.trackingId = measured.trackingId;
        this.trackingTime = measured.trackingTime;
        this.blink = measured.blink;
        this.gender = measured.gender;
        this.age = measured.age;
        this.smile = measured.smile;
        this.timestamp = timestamp;
    }

    @Override
    public int getTrackingId() {
        return trackingId;
    }

    @Override
    public int getTrackingTime() {
        return trackingTime;
    }

    /**
     * The engine counts the blinks the viewer has completed; any blink counts.
     */
    @Override
    public boolean getBlink() {
        return blink > 0;
    }

    @Override
    public GenderType getGender() {
        return GenderType.fromInteger(gender);
    }

    @Override
    public int getAge() {
        return age;
    }

    @Override
    public int getSmile() {
        return smile;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
