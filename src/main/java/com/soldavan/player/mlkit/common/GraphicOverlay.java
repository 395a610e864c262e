package com.soldavan.player.mlkit.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the latest camera frame and the graphics made from it, scaled from image coordinates to
 * this view: the image fills the view, cropped at the centre on the side that overflows, and is
 * mirrored when the image source is flipped (front camera, or the mirror setting).
 */
public class GraphicOverlay extends View {

    private final Object lock = new Object();
    private final List<Graphic> graphics = new ArrayList<>();
    private final Matrix transformationMatrix = new Matrix();

    private Bitmap cameraImage;
    private int imageWidth;
    private int imageHeight;
    private float scaleFactor = 1.0f;
    private float postScaleWidthOffset;
    private float postScaleHeightOffset;
    private boolean isImageFlipped;
    private boolean needUpdateTransformation = true;

    /**
     * Something drawn over the camera image. The translate and scale helpers map image
     * coordinates to view coordinates.
     */
    public abstract static class Graphic {
        private final GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        /** Whether the drawn object sits in the middle of the view; nothing is, unless a graphic says so. */
        public boolean isCentered() {
            return false;
        }

        /** Scales an image length to a view length. */
        public float scale(float imagePixel) {
            overlay.updateTransformation();
            return imagePixel * overlay.scaleFactor;
        }

        public boolean isImageFlipped() {
            return overlay.isImageFlipped;
        }

        /** Maps an image x to a view x, mirrored when the image is flipped. */
        public float translateX(float x) {
            return translateX(x, overlay.isImageFlipped);
        }

        /** Maps an image x to a view x, mirrored when {@code flipped}. */
        public float translateX(float x, boolean flipped) {
            float viewX = scale(x) - overlay.postScaleWidthOffset;
            return flipped ? overlay.getWidth() - viewX : viewX;
        }

        public float translateY(float y) {
            return translateY(y, false);
        }

        /** Maps an image y to a view y, upside down when {@code flipped}. */
        public float translateY(float y, boolean flipped) {
            float viewY = scale(y) - overlay.postScaleHeightOffset;
            return flipped ? overlay.getHeight() - viewY : viewY;
        }

        public PointF translate(PointF point) {
            return new PointF(translateX(point.x), translateY(point.y));
        }

        /** Maps an image rect to the view; left and right stay ordered when the image is flipped. */
        public Rect scaleRect(Rect rect) {
            RectF mapped = new RectF(rect);
            getTransformationMatrix().mapRect(mapped);
            return new Rect(Math.round(mapped.left), Math.round(mapped.top),
                    Math.round(mapped.right), Math.round(mapped.bottom));
        }

        public Matrix getTransformationMatrix() {
            return overlay.getTransformationMatrix();
        }

        public void postInvalidate() {
            overlay.postInvalidate();
        }
    }

    public GraphicOverlay(Context context) {
        this(context, null);
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnLayoutChangeListener(
                (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                    synchronized (lock) {
                        needUpdateTransformation = true;
                    }
                });
    }

    public void clear() {
        synchronized (lock) {
            graphics.clear();
        }
        postInvalidate();
    }

    public void add(Graphic graphic) {
        synchronized (lock) {
            graphics.add(graphic);
        }
    }

    public void remove(Graphic graphic) {
        synchronized (lock) {
            graphics.remove(graphic);
        }
        postInvalidate();
    }

    /** A copy of the graphics now drawn. */
    public List<Graphic> getGraphics() {
        synchronized (lock) {
            return new ArrayList<>(graphics);
        }
    }

    /** The frame drawn under the graphics, or null to draw none. */
    public void setCameraImage(Bitmap bitmap) {
        synchronized (lock) {
            cameraImage = bitmap;
        }
    }

    /**
     * Size of the upright image the graphics refer to, and whether it is shown mirrored.
     */
    public void setImageSourceInfo(int imageWidth, int imageHeight, boolean isFlipped) {
        if (imageWidth <= 0 || imageHeight <= 0) {
            throw new IllegalArgumentException("image size must be positive");
        }
        synchronized (lock) {
            this.imageWidth = imageWidth;
            this.imageHeight = imageHeight;
            this.isImageFlipped = isFlipped;
            needUpdateTransformation = true;
        }
        postInvalidate();
    }

    public boolean isImageFlipped() {
        return isImageFlipped;
    }

    /** Image-to-view transformation for the current image size and view size. */
    public Matrix getTransformationMatrix() {
        synchronized (lock) {
            updateTransformationIfNeeded();
            return new Matrix(transformationMatrix);
        }
    }

    private void updateTransformation() {
        synchronized (lock) {
            updateTransformationIfNeeded();
        }
    }

    private void updateTransformationIfNeeded() {
        if (!needUpdateTransformation || imageWidth <= 0 || imageHeight <= 0
                || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        float viewAspectRatio = (float) getWidth() / getHeight();
        float imageAspectRatio = (float) imageWidth / imageHeight;
        postScaleWidthOffset = 0;
        postScaleHeightOffset = 0;
        if (viewAspectRatio > imageAspectRatio) {
            // The image is taller than the view: fit the width, crop top and bottom.
            scaleFactor = (float) getWidth() / imageWidth;
            postScaleHeightOffset = ((float) getWidth() / imageAspectRatio - getHeight()) / 2;
        } else {
            // The image is wider than the view: fit the height, crop left and right.
            scaleFactor = (float) getHeight() / imageHeight;
            postScaleWidthOffset = ((float) getHeight() * imageAspectRatio - getWidth()) / 2;
        }
        transformationMatrix.reset();
        transformationMatrix.setScale(scaleFactor, scaleFactor);
        transformationMatrix.postTranslate(-postScaleWidthOffset, -postScaleHeightOffset);
        if (isImageFlipped) {
            transformationMatrix.postScale(-1f, 1f, getWidth() / 2f, getHeight() / 2f);
        }
        needUpdateTransformation = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (lock) {
            updateTransformationIfNeeded();
            if (cameraImage != null && imageWidth > 0) {
                Matrix matrix = new Matrix(transformationMatrix);
                // The frame may have a different size than the image the graphics refer to.
                matrix.preScale((float) imageWidth / cameraImage.getWidth(),
                        (float) imageHeight / cameraImage.getHeight());
                canvas.drawBitmap(cameraImage, matrix, null);
            }
            for (Graphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }
}
