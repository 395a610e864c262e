package com.soldavan.motion.image;

/**
 * Decodes camera preview frames in NV21 (YUV 4:2:0, a full-size Y plane followed by interleaved
 * V/U samples for each 2x2 block).
 */
public final class ImageProcessing {

    private ImageProcessing() {
    }

    /**
     * @return the Y plane as values 0-255, one per pixel; null when the frame is missing or
     *         shorter than width*height
     */
    public static int[] decodeYUV420SPtoLuma(byte[] yuv420sp, int width, int height) {
        if (yuv420sp == null || width <= 0 || height <= 0) {
            return null;
        }
        int frameSize = width * height;
        if (yuv420sp.length < frameSize) {
            return null;
        }
        int[] luma = new int[frameSize];
        for (int i = 0; i < frameSize; i++) {
            luma[i] = yuv420sp[i] & 0xff;
        }
        return luma;
    }

    /**
     * Converts with the BT.601 video-range equations cameras use.
     *
     * @return opaque ARGB pixels, row by row; null when the frame is missing or shorter than
     *         width*height*3/2
     */
    public static int[] decodeYUV420SPtoRGB(byte[] yuv420sp, int width, int height) {
        if (yuv420sp == null || width <= 0 || height <= 0) {
            return null;
        }
        int frameSize = width * height;
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        if (yuv420sp.length < frameSize + 2 * chromaWidth * chromaHeight) {
            return null;
        }
        int[] rgb = new int[frameSize];
        for (int row = 0; row < height; row++) {
            int uvRow = frameSize + (row >> 1) * 2 * chromaWidth;
            for (int col = 0; col < width; col++) {
                int y = (yuv420sp[row * width + col] & 0xff) - 16;
                if (y < 0) {
                    y = 0;
                }
                int uv = uvRow + (col >> 1) * 2;
                int v = (yuv420sp[uv] & 0xff) - 128;
                int u = (yuv420sp[uv + 1] & 0xff) - 128;
                // Fixed point, scaled by 1024.
                int y1192 = 1192 * y;
                int r = (y1192 + 1634 * v) >> 10;
                int g = (y1192 - 833 * v - 400 * u) >> 10;
                int b = (y1192 + 2066 * u) >> 10;
                rgb[row * width + col] = 0xff000000 | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
            }
        }
        return rgb;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
