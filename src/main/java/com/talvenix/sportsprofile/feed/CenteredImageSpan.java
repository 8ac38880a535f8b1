package com.talvenix.sportsprofile.feed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.FontMetricsInt;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import java.lang.ref.WeakReference;

/**
 * Draws its drawable shifted from the baseline position by half the gap between the drawable's
 * intrinsic height and the font height, while reporting the text's own line metrics.
 */
public class CenteredImageSpan extends ImageSpan {

    /**
     * Weak cache so getDrawable() is called once, then again only after the drawable has been
     * collected.
     */
    private WeakReference<Drawable> cachedDrawable;

    public CenteredImageSpan(Drawable b) {
        super(b, ALIGN_BASELINE);
    }

    private Drawable loadDrawable() {
        Drawable drawable = cachedDrawable != null ? cachedDrawable.get() : null;
        if (drawable == null) {
            drawable = getDrawable();
            cachedDrawable = new WeakReference<Drawable>(drawable);
        }
        return drawable;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom,
                     Paint paint) {
        Drawable b = loadDrawable();
        canvas.save();

        int transY = bottom - b.getBounds().bottom;
        // For example, intrinsic height 48 and descent - ascent 20 give a gap of 28,
        // so the shift is 14 px. Integer division truncates: 27 gives 13. The value is negative
        // for a drawable shorter than the font.
        int gap = b.getIntrinsicHeight() - (paint.getFontMetricsInt().descent - paint.getFontMetricsInt().ascent);

        // shift by half the difference between drawable and font height to center it vertically
        transY += gap / 2;

        canvas.translate(x, transY);
        b.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, FontMetricsInt fm) {
        Drawable d = loadDrawable();

        Rect rect = d.getBounds();

        if (fm != null) {
            FontMetricsInt pfm = paint.getFontMetricsInt();
            // keep it the same as paint's fm
            fm.ascent = pfm.ascent;
            fm.descent = pfm.descent;
            fm.top = pfm.top;
            fm.bottom = pfm.bottom;
        }

        // Width is bounds.right, so bounds must be set before measuring. Empty bounds give width
        // 0.
        return rect.right;
    }
}
