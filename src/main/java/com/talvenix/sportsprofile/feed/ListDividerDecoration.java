/*
 * Draws thin, faint dividers in the accent colour between the visible children of a RecyclerView.
 * The constructor builds one Paint from resources and the theme. onDrawOver then runs after the
 * children are drawn, so the lines appear on top of them. No item offsets are added, so the
 * dividers take no space of their own.
 */
package com.talvenix.sportsprofile.feed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;

import com.talvenix.sportsprofile.R;
import com.talvenix.sportsprofile.utils.ThemeColors;

public class ListDividerDecoration extends RecyclerView.ItemDecoration {

    private int dividerPadding;
    private float strokeWidth;
    private Paint paint;
    private Context context;

    public ListDividerDecoration(Context context) {
        this.context = context;
        Resources resources = context.getResources();
        dividerPadding = resources.getDimensionPixelSize(R.dimen.m_size_72);
        float density = resources.getDisplayMetrics().density;
        // The stroke is one density-independent pixel, so a density of 2.0 gives a 2 px line.
        strokeWidth = 1.0f * density;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(ThemeColors.getAccentColor());
        // The alpha is set after setColor because setColor replaces the alpha as well. 40 out of
        // 255 is about 16% opacity.
        paint.setAlpha(40);
        paint.setStrokeWidth(strokeWidth);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // The left inset skips the list's left padding plus a fixed dimension. The line ends at
        // the list's right padding, so the same start and end points serve every row.
        float insetLeft = parent.getPaddingLeft() + dividerPadding;
        float insetRight = parent.getWidth() - parent.getPaddingRight();
        int childCount = parent.getChildCount();
        // a line below every child except the last one
        for (int i = 0; i < childCount - 1; i++) {
            View view = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
            // The line sits below the child's bottom margin, offset by the rounded translationY
            // value.
            final float top = view.getBottom() + params.bottomMargin + Math.round(ViewCompat.getTranslationY(view));
            c.drawLine(insetLeft, top, insetRight, top, paint);
        }
    }
}
