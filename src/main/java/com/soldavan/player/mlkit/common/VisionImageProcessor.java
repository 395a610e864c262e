package com.soldavan.player.mlkit.common;

import java.nio.ByteBuffer;

/**
 * What a {@link CameraSource} hands its preview frames to.
 */
public interface VisionImageProcessor {

    /** Analyses one NV21 frame and draws the results on the overlay. */
    void processByteBuffer(ByteBuffer data, FrameMetadata frameMetadata, GraphicOverlay graphicOverlay);

    /** Stops analysing; frames handed in afterwards are dropped. */
    void stop();
}
