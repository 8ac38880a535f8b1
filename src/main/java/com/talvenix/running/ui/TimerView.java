/*
 * Shows a countdown-style round timer: a base circle, an accent arc that grows with elapsed time,
 * the time text, an optional title and a play or pause icon. The constructor reads the XML
 * attributes once and builds all paints from them. onMeasure squares the view and lays out every
 * position and icon path for that size, and onDraw only reads those cached values. setTime and
 * setTitle update the state and ask for a redraw; touches count only inside the circle.
 */
package com.talvenix.running.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.talvenix.running.Program;
import com.talvenix.running.R;

import java.util.Locale;

import unnamed.ContrastColors;
import unnamed.Styleables;
import com.talvenix.sportsprofile.utils.ThemeColors;

public class TimerView extends View {
    public final RectF bounds = new RectF();
    public final Paint circlePaint;
    public final Paint arcPaint;
    public final TextPaint timePaint;
    public final TextPaint titlePaint;
    public final Paint iconPaint;
    public final Path pauseIcon = new Path();
    public final Path playIcon = new Path();

    public long total;
    public long elapsed;

    public String title;
    public String timeText;

    /**
     * Default stroke width used when the layout gives none; the same width is shared by the circle
     * and the arc paints.
     */
    public int strokeWidth = Program.dpToPx(3.0F);
    /**
     * Either "fill" or anything else; every paint below and the arc's useCenter flag treat any
     * value other than "fill" as the stroke look.
     */
    public String style = "stroke";
    public float timeX;
    public float timeY;
    public float titleX;
    public float titleY;
    public boolean paused;

    public TimerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        int color = ThemeColors.resolve(R.attr.theme_color_100);
        int colorAccent = ThemeColors.resolve(R.attr.colorAccent);

        if (attrs != null) {
            TypedArray a = context.getTheme()
                    .obtainStyledAttributes(attrs, Styleables.timerView, 0, 0);

            try {
                // The styleable is read by index: 2 gives the stroke width, 0 the circle colour, 1
                // the accent colour and 4 the style name, each falling back to the theme values
                // resolved above.
                strokeWidth = a.getDimensionPixelSize(2, strokeWidth);

                color = a.getColor(0, color);
                colorAccent = a.getColor(1, colorAccent);
                // When the attribute is absent this sets style to null, which the "fill".equals
                // checks below treat the same as the stroke look.
                style = a.getString(4);
            } finally {
                // The TypedArray is recycled in finally so it is released even if a read throws.
                a.recycle();
            }
        }

        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        if ("fill".equals(style)) {
            circlePaint.setStyle(Paint.Style.FILL);
        } else {
            circlePaint.setStyle(Paint.Style.STROKE);
        }
        circlePaint.setColor(color);
        circlePaint.setStrokeWidth(strokeWidth);

        arcPaint = new Paint();
        arcPaint.setAntiAlias(true);
        if ("fill".equals(style)) {
            arcPaint.setStyle(Paint.Style.FILL);
        } else {
            arcPaint.setStyle(Paint.Style.STROKE);
        }
        arcPaint.setColor(colorAccent);
        arcPaint.setStrokeWidth(strokeWidth);

        timePaint = new TextPaint();
        timePaint.setAntiAlias(true);
        // In fill mode the text sits on the filled accent area, so it takes the on-accent contrast
        // colour instead of the accent colour.
        if ("fill".equals(style)) {
            timePaint.setColor(ContrastColors.onAccent(getContext()));
        } else {
            timePaint.setColor(ThemeColors.resolve(R.attr.colorAccent));
        }
        timePaint.setTextAlign(Paint.Align.CENTER);
        timePaint.setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));

        titlePaint = new TextPaint();
        titlePaint.setAntiAlias(true);
        if ("fill".equals(style)) {
            titlePaint.setColor(ContrastColors.onAccent(getContext()));
        } else {
            titlePaint.setColor(ThemeColors.resolve(R.attr.colorAccent));
        }
        titlePaint.setTextAlign(Paint.Align.CENTER);
        titlePaint.setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));

        iconPaint = new Paint();
        iconPaint.setAntiAlias(true);
        iconPaint.setStyle(Paint.Style.FILL);
        if ("fill".equals(style)) {
            iconPaint.setColor(ContrastColors.onAccent(getContext()));
        } else {
            iconPaint.setColor(ThemeColors.resolve(R.attr.colorAccent));
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Forces a square using the smaller side, e.g. 300x400 becomes 300x300, so the circle
        // always fits.
        int size = Math.min(getMeasuredWidth(), getMeasuredHeight());
        setMeasuredDimension(size, size);

        // Half the stroke is inset so the stroke drawn on the bounds edge stays inside the view.
        final int inset = strokeWidth / 2;
        bounds.set(
                getPaddingLeft() + inset,
                getPaddingTop() + inset,
                size - getPaddingRight() - inset,
                size - getPaddingBottom() - inset
        );

        // For size 300 this gives text size 100, title size about 27, time baseline about 33 below
        // centre and title baseline about 68 above centre.
        float textSize = (int) (size / 3f);
        timePaint.setTextSize(textSize);
        titlePaint.setTextSize(textSize / 3.7f);
        timeX = bounds.centerX();
        timeY = bounds.centerY() + timePaint.getTextSize() / 3.0f;
        titleX = bounds.centerX();
        titleY = bounds.centerY() - titlePaint.getTextSize() * 2.5f;

        // Icons are defined in a unit square and scaled below
        pauseIcon.reset();
        pauseIcon.moveTo(0.25f, 0.21f);
        pauseIcon.lineTo(0.42f, 0.21f);
        pauseIcon.lineTo(0.42f, 0.79f);
        pauseIcon.lineTo(0.25f, 0.79f);
        pauseIcon.lineTo(0.25f, 0.21f);
        pauseIcon.moveTo(0.58f, 0.21f);
        pauseIcon.lineTo(0.75f, 0.21f);
        pauseIcon.lineTo(0.75f, 0.79f);
        pauseIcon.lineTo(0.58f, 0.79f);
        pauseIcon.lineTo(0.58f, 0.21f);

        playIcon.reset();
        playIcon.moveTo(0.31f, 0.16f);
        playIcon.lineTo(0.8f, 0.5f);
        playIcon.lineTo(0.31f, 0.84f);
        playIcon.lineTo(0.31f, 0.16f);

        // Scales the unit-square icons with the pivot at (0.5, 0.5), then moves them to the centre
        // and down by 1.9 scale units; for text size 100 the icon is 40 px wide and shifted 76 px
        // below centre.
        float scaleFactor = textSize / 2.5f;
        Matrix matrix = new Matrix();
        matrix.setScale(scaleFactor, scaleFactor, 0.5f, 0.5f);
        pauseIcon.transform(matrix);
        pauseIcon.offset(bounds.centerX(), bounds.centerY() + 1.9f * scaleFactor);
        playIcon.transform(matrix);
        playIcon.offset(bounds.centerX(), bounds.centerY() + 1.9f * scaleFactor);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        float touchX = event.getX();
        float touchY = event.getY();
        // The rectangle test is a quick reject before the exact circle check.
        if (!bounds.contains(touchX, touchY)) {
            return false;
        }

        // Only touches inside the circle are handled
        float delta_x = bounds.centerX() - touchX;
        float delta_y = bounds.centerY() - touchY;
        float radius = bounds.width() / 2.0f;
        // Compares squared distances to avoid a square root; with radius 100 a touch offset by
        // (80, 80) gives 12800 > 10000 and is ignored.
        if ((delta_x * delta_x + delta_y * delta_y) > (radius * radius)) {
            return false;
        }

        // Inside the circle normal View handling runs, so click listeners fire only for touches on
        // the circle.
        return super.onTouchEvent(event);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        canvas.drawCircle(bounds.centerX(), bounds.centerY(), bounds.width() / 2.0f, circlePaint);

        // Degrees per millisecond; with total 60000 and elapsed 15000 the sweep is -90, a quarter
        // arc drawn counterclockwise from the top (-90 degrees).
        float k = 360f / total;
        // useCenter is true only in fill mode, so the arc becomes a filled wedge there and a plain
        // stroke otherwise.
        canvas.drawArc(bounds, -90, -elapsed * k, "fill".equals(style), arcPaint);
        if (timeText != null) canvas.drawText(timeText, timeX, timeY, timePaint);
        if (title != null) canvas.drawText(title, titleX, titleY, titlePaint);
        // Shows the play icon while paused and the pause icon while running.
        canvas.drawPath(paused ? playIcon : pauseIcon, iconPaint);
    }

    public final void setTime(long elapsedMS, long totalMS) {
        total = totalMS;
        elapsed = elapsedMS;

        // Whole seconds are formatted as minutes and zero-padded seconds, e.g. 125000 ms gives
        // "2:05"; Locale.ENGLISH keeps the digits ASCII.
        long t = elapsedMS / 1000;
        timeText = String.format(Locale.ENGLISH, "%d:%02d", (t / 60), (t % 60));

        // postInvalidate schedules the redraw and may be called from a non-UI thread.
        postInvalidate();
    }

    public void setTitle(String newTitle) {
        title = newTitle;
        postInvalidate();
    }
}
