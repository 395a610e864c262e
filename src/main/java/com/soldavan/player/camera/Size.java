/*
 * Holds fixed pixel dimensions. Ordering compares area, but equality compares width and height
 * exactly, so 2x3 and 3x2 compare as 0 yet are not equal.
 */
package com.soldavan.player.camera;

/**
 * A width and a height in pixels.
 */
public class Size implements Comparable<Size> {
    public final int width;
    public final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Orders by area. */
    @Override
    public int compareTo(Size other) {
        // The products are taken in long, so large sizes such as 50000x50000 cannot overflow int
        // and give the wrong sign.
        return Long.compare((long) width * height, (long) other.width * other.height);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Size)) {
            return false;
        }
        Size size = (Size) o;
        return width == size.width && height == size.height;
    }

    @Override
    public int hashCode() {
        // Consistent with equals, since it uses only width and height.
        return 31 * width + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
