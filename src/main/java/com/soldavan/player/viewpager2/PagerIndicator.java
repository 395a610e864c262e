package com.soldavan.player.viewpager2;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Draws a strip of at most maxDisplayedItems dots or lines, and slides or fades them as the pager
 * scrolls. Sizes default to 0, so nothing shows until they are set. The type defaults to
 * TYPE_LINE.
 */
public class PagerIndicator {
    public static final int FLAG_SIZE = 1;
    public static final int FLAG_ALPHA = 1 << 1;

    public static final int TYPE_LINE = 0;
    public static final int TYPE_CIRCLE = 1;

    private Paint paint;

    private Rect bounds;

    private int maxDisplayedItems;
    private float itemSize;
    private float itemLength;
    private float itemPadding;
    private int edgeAnimationFlags;
    private int colorBackground;
    private int colorFocused;
    private int type;

    public PagerIndicator() {
        bounds = new Rect();
        maxDisplayedItems = 3;
        paint = new Paint();
        // The round caps give line items rounded ends.
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAntiAlias(true);
    }

    public int getWidth(int numberOfItems) {
        numberOfItems = Math.min(maxDisplayedItems, numberOfItems);
        // With zero items this returns 0 instead of a negative padding-only width. For example, 3
        // items of length 20 with padding 10 give 3*20 + 2*10 = 80.
        return numberOfItems == 0 ? 0 : (int) (numberOfItems * itemLength + (numberOfItems - 1) * itemPadding);
    }

    public int getHeight(int numberOfItems) {
        return (int) itemSize;
    }

    public void setBounds(int width, int height) {
        bounds.set(0, 0, width, height);
    }

    public Rect getBounds() {
        return bounds;
    }

    public void draw(Canvas canvas, int numberOfPages, int activeItem, float f) {
        int maxCount = maxDisplayedItems;
        boolean smallItemCountMoved = maxCount < numberOfPages;

        // The strip scrolls only when there are more pages than slots and the active page is past
        // the left border. With maxCount 3 and 10 pages, the border is 1 and pages 1 to 7 move.
        boolean moveIndicator = smallItemCountMoved && activeItem >= maxCount / 2;
        // Disallow moving the indicator at the right edge
        moveIndicator = moveIndicator && activeItem < numberOfPages - maxCount / 2 - 1;

        // f is the scroll fraction, 0 to 1. It shifts the whole strip left by that share of one
        // slot.
        float transitionStartOffset = moveIndicator ? -f * (itemLength + itemPadding) : 0;

        Rect drawBounds = getBounds();

        // Number of items that fit into the bounds
        int visibleItemCount = (int) ((drawBounds.width() - itemLength) / (itemLength + itemPadding) + 1.0f);

        // Don't draw more dots than items
        visibleItemCount = Math.min(visibleItemCount, Math.min(maxDisplayedItems, numberOfPages));

        int width = getWidth(visibleItemCount);
        int height = getHeight(visibleItemCount);
        int leftOffset = (drawBounds.width() - width) / 2;
        // Items are aligned to the bottom of the bounds.
        int drawTop = drawBounds.height() - height;
        // Each pass has its own save/restore, because the draw helpers keep translating the
        // canvas.
        int saveCount = canvas.save();
        canvas.translate(leftOffset + transitionStartOffset, drawTop);
        drawBackground(canvas, f, moveIndicator, visibleItemCount);
        canvas.restoreToCount(saveCount);

        saveCount = canvas.save();
        canvas.translate(leftOffset + transitionStartOffset, drawTop);
        drawActiveIndicator(canvas, f, getNormalizedActiveItem(numberOfPages, activeItem, maxCount / 2));
        canvas.restoreToCount(saveCount);
    }

    private void drawBackground(Canvas canvas, float percent, boolean moveIndicator, int visibleItemCount) {
        // While the strip scrolls, the first item fades out and a trailing item fades in by the
        // same fraction. This only has a visible effect if FLAG_ALPHA or FLAG_SIZE is set.
        float alpha = moveIndicator ? 1 - percent : 1;
        drawIndicator(canvas, alpha);
        canvas.translate((itemPadding + itemLength), 0);
        int activeItem = 1;
        for (; activeItem < visibleItemCount; activeItem++) {
            drawIndicator(canvas, 1);
            canvas.translate((itemPadding + itemLength), 0);
        }

        if (moveIndicator && percent > 0.0f) {
            // Draw partially visible item
            drawIndicator(canvas, percent);
        }
    }

    /**
     * Maps a page index to a slot. On the right edge, with 10 pages, 3 slots and page 9, the slot
     * is 3 - 1 = 2.
     */
    private int getNormalizedActiveItem(int numberOfPages, int activeItem, int borderSize) {
        // The Active item moves only to the center of the screen
        if (activeItem < borderSize) {
            // On the left edge
            return activeItem;
        } else if (numberOfPages - borderSize <= activeItem) {
            // On the right edge
            return Math.min(maxDisplayedItems, numberOfPages) - (numberOfPages - activeItem);
        } else {
            // All the items are shifted on transition
            return borderSize;
        }
    }

    private void drawActiveIndicator(Canvas canvas, float percent, int activeItemPosition) {
        canvas.translate((itemPadding + itemLength) * activeItemPosition, 0);
        drawActiveIndicator(canvas, percent, 1.0f);
        // Skipped at 0 so no zero-size incoming item is drawn.
        if (percent != 0.0f) {
            // Draw incoming/outgoing active indicator
            canvas.translate((itemPadding + itemLength), 0);
            drawActiveIndicator(canvas, -percent, percent);
        }
    }

    protected void drawIndicator(Canvas canvas, float percent) {
        // setColor also resets the alpha, so an alpha from an earlier call does not carry over.
        paint.setColor(colorBackground);
        paint.setStrokeWidth(itemSize);
        if ((edgeAnimationFlags & FLAG_ALPHA) == FLAG_ALPHA) {
            paint.setAlpha((int) (percent * Color.alpha(colorBackground)));
        }
        if (type == TYPE_LINE) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(itemSize);
            // The line is inset padding/2 at each end. The round caps extend it by itemSize/2 past
            // those points.
            canvas.drawLine(itemPadding / 2, itemSize / 2, itemLength - itemPadding / 2, itemSize / 2, paint);
        } else if (type == TYPE_CIRCLE) {
            paint.setStyle(Paint.Style.FILL);
            float itemRadius = itemSize / 2.0f;
            if ((edgeAnimationFlags & FLAG_SIZE) == FLAG_SIZE) {
                itemRadius *= percent;
            }
            canvas.drawCircle((itemPadding + itemLength) / 2, itemSize / 2, itemRadius, paint);
        }
    }

    protected void drawActiveIndicator(Canvas canvas, float percent, float alpha) {
        paint.setColor(colorFocused);
        if (type == TYPE_LINE) {
            paint.setStrokeWidth(itemSize);
            if (percent >= 0) {
                // Active item to the right
                canvas.drawLine(
                        (itemLength - itemPadding) * percent + itemPadding / 2,
                        itemSize / 2,
                        itemLength - itemPadding / 2,
                        itemSize / 2,
                        paint);
            } else if (percent < 0) {
                // Active item to the left
                canvas.drawLine(
                        itemPadding / 2,
                        itemSize / 2,
                        itemLength - itemPadding / 2 - (itemLength - itemPadding) * (1.0f + percent),
                        itemSize / 2,
                        paint);
            }
        } else if (type == TYPE_CIRCLE) {
            paint.setStyle(Paint.Style.FILL);
            // The outgoing circle shrinks by (1-percent). The incoming one, passed as -percent,
            // grows by |percent|.
            float itemRadius = percent < 0 ? Math.abs(percent) * itemSize / 2.0f : (1.0f - percent) * itemSize / 2.0f;
            canvas.drawCircle((itemPadding + itemLength) / 2, itemSize / 2, itemRadius, paint);
        }
    }

    /**
     * Sets the item size. This method sets the width and height of the indicator item.
     *
     * @param size The item size in pixels
     */
    public void setItemSize(int size) {
        this.itemSize = size;
    }

    /**
     * Get the item size.
     *
     * @return the item size in pixels
     */
    public float getItemSize() {
        return this.itemSize;
    }

    /**
     * Get the width of the indicator item.
     *
     * @return the width of the indicator item in pixels
     */
    public float getItemLength() {
        return this.itemLength;
    }
    /**
     * Sets the width of the indicator item.
     *
     * @param length The item width in pixels
     */
    public void setItemLength(float length) {
        this.itemLength = length;
    }

    /**
     * Get the padding between indicator items.
     *
     * @return the padding between indicator items in pixels
     */
    public float getItemPadding() {
        return this.itemPadding;
    }
    /**
     * Set the padding between indicator items.
     *
     * @param padding The padding between items in pixels
     */
    public void setItemPadding(float padding) {
        this.itemPadding = padding;
    }

    /**
     * Get the maximum number of visible items in the ViewPager.
     *
     * @return the maximum number of visible items
     */
    public int getMaxDisplayedItems() {
        return this.maxDisplayedItems;
    }
    /**
     * Set the maximum number of visible items in the ViewPager.
     *
     * @param maxDisplayedItems The maximum number of visible items
     */
    public void setMaxDisplayedItems(int maxDisplayedItems) {
        this.maxDisplayedItems = maxDisplayedItems;
    }

    public void setEdgeAnimationFlags(int flags) {
        edgeAnimationFlags = flags;
    }

    public int getEdgeAnimationFlags() {
        return edgeAnimationFlags;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setColorBackground(int colorBackground) {
        this.colorBackground = colorBackground;
    }

    public void setColorFocused(int colorFocused) {
        this.colorFocused = colorFocused;
    }
}
