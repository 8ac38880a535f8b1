/*
 * Draws one icon at a geographic point on an osmdroid map, optionally with a white rim behind it
 * and a white text label. On each draw it projects the location to screen pixels, sets the icon
 * bounds relative to that point, and draws the highlight first so the icon covers all of it but
 * the rim. The setters return this for chaining. setHighlighted copies whatever icon is set at the
 * time of the call, so it must be called again after setPositionAndIcon changes the icon.
 */
package com.talvenix.running.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;

import com.talvenix.running.Program;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class MarkerOverlay extends Overlay {
    private Drawable icon = null;
    private IGeoPoint location = null;
    /**
     * A reused buffer that every draw overwrites with the projected pixel position.
     */
    private Point point = new Point();

    private Drawable highlightIcon = null;

    private String label;
    private TextPaint textPaint;

    public MarkerOverlay(IGeoPoint location, Drawable icon) {
        super();
        setPositionAndIcon(location, icon);
    }

    /**
     * Text is centred on the point's x, in a 20dp light sans-serif face.
     */
    public MarkerOverlay setLabel(String label) {
        this.label = label;

        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        textPaint.setTextSize(Program.dpToPx(20));

        return this;
    }

    public MarkerOverlay setPositionAndIcon(IGeoPoint location, Drawable icon) {
        this.location = location;
        this.icon = icon;
        return this;
    }

    public MarkerOverlay setHighlighted(boolean highlighted) {
        if (highlighted) {
            // newDrawable().mutate() gives a copy with its own state, so the white SRC_IN filter
            // does not tint the shared icon. SRC_IN keeps the icon's shape and paints it white. An
            // icon must be set before highlighting.
            highlightIcon = icon.getConstantState().newDrawable().mutate();
            highlightIcon.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
        } else {
            highlightIcon = null;
        }

        return this;
    }

    @Override
    public void draw(Canvas c, MapView mapView, boolean shadow) {
        // Nothing is drawn on the shadow pass, or without an icon or a location.
        if (shadow)
            return;
        if (icon == null)
            return;
        if (location == null)
            return;

        mapView.getProjection().toPixels(location, point);
        // The rect centres the icon
        // horizontally and puts 90% of its height above the point. A 40x40 icon gives (-20, -36,
        // 20, 4).
        final int width = icon.getIntrinsicWidth();
        final int height = icon.getIntrinsicHeight();

        Rect rect = new Rect(0, 0, width, height);
        rect.offset(-(int) (width * 0.5), -(int) (height * 0.9));
        icon.setBounds(rect);

        if (highlightIcon != null) {
            // A negative inset grows the rect on every side. If 1dp is 2px, (-20, -36, 20, 4)
            // becomes (-22, -38, 22, 6), leaving a white rim around the icon.
            int margin = -Program.dpToPx(1);
            rect.inset(margin, margin);
            highlightIcon.setBounds(rect);

            // drawAt places the point-relative bounds at the projected point, with no shadow and
            // no rotation.
            drawAt(c, highlightIcon, point.x, point.y, false, 0.0f);
        }
        drawAt(c, icon, point.x, point.y, false, 0.0f);

        if (TextUtils.isEmpty(label))
            return;
        // The baseline sits a quarter of the icon height above the point, 10px for a 40px icon.
        c.drawText(label, point.x, point.y - height * 0.25f, textPaint);
    }
}
