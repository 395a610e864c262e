/*
 * Shrinks or grows the text size so the current text fits inside the view's padded box, using a
 * binary search over pixel sizes on a scratch Paint. Each search runs from measurement, from text
 * changes once the view has a width, and from size changes where the width differs. With the
 * height-only switch set, only the vertical fit is checked.
 */
package com.soldavan.player;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

public class FontFitTextView extends AppCompatTextView {

    /**
     * Scratch paint used only for measuring; it is re-copied from the view's paint before each
     * search so that typeface and style match what is drawn.
     */
    private Paint mTestPaint;
    /**
     * When true, the width test is skipped and text may run wider than the box.
     */
    private boolean heightOnly=false;

    public FontFitTextView(Context context) {
        super(context);
        initialize();
    }

    public FontFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public void setFitHeightOnly(boolean value) {
        heightOnly = value;
    }

    private void initialize() {
        mTestPaint = new Paint();
        mTestPaint.set(this.getPaint());
        // Drawing goes through a software layer for this view.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /* Re size the font so the specified text fits in the text box
     * assuming the text box is the specified width.
     */
    private void refitText(String text, int textWidth, int textHeight)
    {
        // A zero width, as seen before the first layout, skips fitting and leaves the text size
        // unchanged.
        if (textWidth <= 0)
            return;
        int targetWidth = textWidth - this.getPaddingLeft() - this.getPaddingRight();
        int targetHeight = textHeight - this.getPaddingTop() - this.getPaddingBottom();

        // The upper bound is the padded height capped at 400 px. If it is 2 or less the loop never
        // runs and the size falls to the 10 px floor.
        float hi =Math.min((float)targetHeight, 400f);
        float lo = 2;

        // With a 100 px box the range 2..100 halves until it is at most 0.5 wide, which takes 8
        // passes.
        final float threshold = 0.5f; // How close we have to be

        mTestPaint.set(this.getPaint());
        Rect bounds = new Rect();

        // The final size is the last fitting value, lo, raised to at least 10 px, so very small
        // boxes can overflow.
        while((hi - lo) > threshold) {
            float size = (hi+lo)/2;
            mTestPaint.setTextSize(size);
            mTestPaint.getTextBounds(text, 0, text.length(), bounds);
            // The size is too big if the measured advance reaches the target width, or if the
            // glyph-bounds height estimate built from bounds.top, bounds.bottom and size reaches
            // the target height. Either way hi drops to this size.
            if ((!heightOnly && (mTestPaint.measureText(text) >= targetWidth)) || (((bounds.top + size) * 2) - bounds.bottom + 1 >= targetHeight)) {
                hi = size; // too big
            } else {
                lo = size; // too small
            }
        }
        // Use lo so that we undershoot rather than overshoot
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(lo, 10));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measured height comes from the normal measure pass. Only the width is taken from the
        // spec, so an unspecified spec of size 0 skips fitting.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = this.getMeasuredHeight();
        refitText(this.getText().toString(), parentWidth, parentHeight);
        this.setMeasuredDimension(parentWidth, parentHeight);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        // Uses the current laid-out size, so changes made before the first layout do nothing here.
        refitText(text.toString(), this.getWidth(), this.getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // A change in height alone does not refit.
        if (w != oldw) {
            refitText(this.getText().toString(), w, h);
        }
    }
}
