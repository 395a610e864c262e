package com.soldavan.player.camera;

/**
 * One raw preview frame as the camera delivered it.
 */
public class SourceData {
    private final byte[] data;
    private final int dataWidth;
    private final int dataHeight;
    private final int imageFormat;
    private final int rotation;

    /**
     * @param imageFormat an {@link android.graphics.ImageFormat}, e.g. NV21
     * @param rotation    clockwise degrees that make the frame upright
     */
    public SourceData(byte[] data, int dataWidth, int dataHeight, int imageFormat, int rotation) {
        this.data = data;
        this.dataWidth = dataWidth;
        this.dataHeight = dataHeight;
        this.imageFormat = imageFormat;
        this.rotation = rotation;
    }

    public byte[] getData() {
        return data;
    }

    public int getDataWidth() {
        return dataWidth;
    }

    public int getDataHeight() {
        return dataHeight;
    }

    public int getImageFormat() {
        return imageFormat;
    }

    public int getRotation() {
        return rotation;
    }
}
