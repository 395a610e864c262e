// Stand-in for ML Kit vision-common's InputImage (com.google.mlkit:vision-common). The served
// library logs every image through ML Kit's runtime context (MlKitContext, Play services
// modules), which does not run on a host JVM; this keeps a camera frame and its geometry.
package com.google.mlkit.vision.common;

import java.nio.ByteBuffer;

public class InputImage {

    /** Same value as android.graphics.ImageFormat.NV21. */
    public static final int IMAGE_FORMAT_NV21 = 17;

    private final ByteBuffer byteBuffer;
    private final int width;
    private final int height;
    private final int rotationDegrees;
    private final int format;

    private InputImage(ByteBuffer byteBuffer, int width, int height, int rotationDegrees, int format) {
        if (byteBuffer == null) {
            throw new NullPointerException("byteBuffer");
        }
        if (rotationDegrees % 90 != 0) {
            throw new IllegalArgumentException("Invalid rotation: " + rotationDegrees);
        }
        if (format != IMAGE_FORMAT_NV21) {
            throw new IllegalArgumentException("Unsupported image format: " + format);
        }
        if (byteBuffer.limit() < width * height * 3 / 2) {
            throw new IllegalArgumentException("Image data is smaller than " + width + "x" + height);
        }
        this.byteBuffer = byteBuffer;
        this.width = width;
        this.height = height;
        this.rotationDegrees = rotationDegrees;
        this.format = format;
    }

    public static InputImage fromByteBuffer(ByteBuffer byteBuffer, int width, int height, int rotationDegrees, int format) {
        return new InputImage(byteBuffer, width, height, rotationDegrees, format);
    }

    public static InputImage fromByteArray(byte[] byteArray, int width, int height, int rotationDegrees, int format) {
        return new InputImage(ByteBuffer.wrap(byteArray), width, height, rotationDegrees, format);
    }

    public ByteBuffer getByteBuffer() {
        return byteBuffer;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }

    public int getFormat() {
        return format;
    }
}
