/*
 * Per-face reading inside an Impression: tracking id and time, blink, gender, age and smile.
 */
package com.soldavan.player.api;

public interface FaceInfo {
    int getTrackingId();
    int getTrackingTime();
    boolean getBlink();
    GenderType getGender();
    int getAge();
    int getSmile();
}
