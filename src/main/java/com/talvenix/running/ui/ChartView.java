/*
 * Plots two series per training log as line charts over a grid, with axis labels and a legend:
 * total run plus sprint minutes, and the longest nonstop streak in minutes. setData turns the logs
 * into whole minutes, widens the value range to tens, picks grid steps with niceStep, and then
 * posts a layout and a redraw. onMeasure derives the plot rectangle and the grid line positions
 * from those steps and that range. onDraw paints the grid, labels, legend and both series in that
 * order, so the series lie on top. The x axis has one slot per log.
 */
package com.talvenix.running.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.talvenix.running.Program;
import com.talvenix.running.R;
import com.talvenix.running.core.TrainingLog;
import com.talvenix.running.data.WorkoutUtils;
import com.talvenix.sportsprofile.utils.ThemeColors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChartView extends View {
	/**
	 * This is the number of logs from the last setData, and onMeasure divides the plot width by it
	 * to space the x grid lines.
	 */
	private int recordCount;
	private List<Integer> runMinutes;
	private List<Integer> sprintMinutes;

	private Paint runPaint;
	private Paint sprintPaint;
	private Paint axisPaint;
	private Paint gridPaint;

	private TextPaint valueLabelPaint;
	private TextPaint legendPaint;

	private String totalLabel;
	private String nonstopLabel;

	private final RectF plotRect = new RectF();
	private Rect textBounds = new Rect();

	/**
	 * Counts logs between x grid lines, not pixels. yStep counts minutes between y grid lines.
	 */
	private int xStep;
	// The step of the default 0 to 10 range, so a layout before setData still advances the grid.
	private int yStep = 2;

	/**
	 * This is the y range in minutes, and after any non-empty setData both ends are multiples of
	 * ten.
	 */
	private int minValue = 0;
	private int maxValue = 10;

	/**
	 * These hold pixel positions built in onMeasure and stay null until the first measure, so the
	 * grid and labels are skipped until then.
	 */
	private List<Float> xGridLines;
	private List<Float> yGridLines;

	public ChartView(Context context) {
		super(context);
		initPaints(context, null);
	}

	public ChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints(context, attrs);
	}

	public ChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints(context, attrs);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public ChartView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initPaints(context, attrs);
	}

	/**
	 * Picks a step that splits a range into between roughly 2 and 10 parts. For example, 25 gives
	 * 5 (five parts) and 7 gives 2. Zero or negative values give 1, and anything above 3000 gives
	 * 1000.
	 */
	private int niceStep(int value) {
		if (value <= 6) {
			return 1;
		}
		if (value <= 10) {
			return 2;
		}
		if (value <= 30) {
			return 5;
		}
		if (value <= 60) {
			return 10;
		}
		if (value <= 100) {
			return 20;
		}
		if (value <= 300) {
			return 50;
		}
		if (value <= 600) {
			return 100;
		}
		if (value <= 1000) {
			return 200;
		}
		if (value <= 3000) {
			return 500;
		}

		return 1000;
	}

	private void initPaints(Context context, AttributeSet attrs) {
		runPaint = new Paint();
		runPaint.setAntiAlias(true);
		runPaint.setStyle(Paint.Style.STROKE);
		runPaint.setColor(ThemeColors.getPrimaryColor());
		// Both series share one color, so the total line is told apart by this partial
		// transparency and its thinner stroke.
		runPaint.setAlpha(192);
		runPaint.setStrokeWidth(Program.dpToPx(1f));

		sprintPaint = new Paint();
		sprintPaint.setAntiAlias(true);
		sprintPaint.setStyle(Paint.Style.STROKE);
		sprintPaint.setColor(ThemeColors.getPrimaryColor());
		sprintPaint.setStrokeWidth(Program.dpToPx(2f));

		axisPaint = new Paint();
		axisPaint.setAntiAlias(true);
		axisPaint.setStyle(Paint.Style.STROKE);
		axisPaint.setColor(ThemeColors.getAttrColor(R.attr.theme_color_900));
		axisPaint.setStrokeWidth(Program.dpToPx(1f));

		gridPaint = new Paint();
		gridPaint.setAntiAlias(true);
		gridPaint.setStyle(Paint.Style.STROKE);
		gridPaint.setColor(ThemeColors.getAttrColor(R.attr.theme_color_100));
		gridPaint.setStrokeWidth(Program.dpToPx(0.5f));

		valueLabelPaint = new TextPaint();
		valueLabelPaint.setAntiAlias(true);
		valueLabelPaint.setColor(ThemeColors.getAttrColor(R.attr.theme_color_900));
		valueLabelPaint.setTextAlign(Paint.Align.CENTER);
		valueLabelPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		valueLabelPaint.setTextSize(Program.dpToPx(12f));
		// The bounds of "999" are measured once. Their width is the left margin for the y labels,
		// and their height is the unit for spacing the text below the plot.
		valueLabelPaint.getTextBounds("999", 0, 3, textBounds);

		legendPaint = new TextPaint();
		legendPaint.setAntiAlias(true);
		legendPaint.setColor(ThemeColors.getPrimaryColor());
		legendPaint.setTextAlign(Paint.Align.LEFT);
		legendPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		legendPaint.setTextSize(Program.dpToPx(14f));

		totalLabel = context.getString(R.string.total);
		nonstopLabel = context.getString(R.string.nonstop);
	}

	private void drawGrid(Canvas canvas) {

		// The axes are drawn even before onMeasure has built any grid lines.
		canvas.drawLine(plotRect.left, plotRect.bottom, plotRect.right, plotRect.bottom, axisPaint);
		canvas.drawLine(plotRect.left, plotRect.bottom, plotRect.left, plotRect.top, axisPaint);

		if (xGridLines == null || yGridLines == null) {
			return;
		}

		for (int i = 0; i < xGridLines.size(); i++) {
			float x = xGridLines.get(i).floatValue();
			canvas.drawLine(x, plotRect.bottom, x, plotRect.top, gridPaint);
		}

		for (int i = 0; i < yGridLines.size(); i++) {
			float y = yGridLines.get(i).floatValue();
			canvas.drawLine(plotRect.left, y, plotRect.right, y, gridPaint);
		}
	}

	private void drawSeries(Canvas canvas, List<Integer> minutes, Paint paint) {
		if (minutes == null) {
			return;
		}

		// These local steps are pixels per log and per minute, unlike the fields of the same
		// names. Point i lands at left + (i + 1) * xStep, so the last log sits on the right edge.
		float xStep = plotRect.width() / minutes.size();
		// After setData, maxValue - minValue is at least 10 (for example, 23..47 becomes 20..50),
		// and the default is 0..10, so this never divides by zero.
		float yStep = plotRect.height() / (maxValue - minValue);
		float radius = paint.getStrokeWidth();

		// Point i is drawn at the (i + 1)-th x grid line
		for (int i = 0; i < minutes.size() - 1; i++) {
			// Each pass draws the segment to the next point plus a marker on the current point,
			// which is why the loop stops one short.
			int y1 = minutes.get(i) - minValue;
			int y2 = minutes.get(i + 1) - minValue;

			canvas.drawLine(plotRect.left + (i + 1) * xStep, plotRect.bottom - y1 * yStep, plotRect.left + (i + 2) * xStep, plotRect.bottom - y2 * yStep, paint);
			canvas.drawCircle(plotRect.left + (i + 1) * xStep, plotRect.bottom - y1 * yStep, radius, paint);
		}
		// The last point gets its marker too, so a single log still shows.
		if (!minutes.isEmpty())
			canvas.drawCircle(plotRect.left + minutes.size() * xStep, plotRect.bottom - (minutes.get(minutes.size() - 1) - minValue) * yStep, radius, paint);
	}

	private void drawLabels(Canvas canvas) {
		if (xGridLines == null || yGridLines == null) {
			return;
		}

		for (int i = 0; i < xGridLines.size(); i++) {
			// The label of the i-th vertical line is the log number xStep * (i + 1), matching
			// where onMeasure placed that line.
			canvas.drawText(Integer.toString(xStep * (i + 1)), xGridLines.get(i).floatValue(), plotRect.bottom + textBounds.height() * 3 / 2, valueLabelPaint);
		}

		for (int i = 0; i < yGridLines.size(); i++) {
			// Labels sit one text width left of the plot and are shifted down half a text height
			// to center them on their line.
			canvas.drawText(Integer.toString(minValue + yStep * (i + 1)), plotRect.left - textBounds.width(), yGridLines.get(i).floatValue() + textBounds.height() / 2, valueLabelPaint);
		}
	}

	private void drawLegend(Canvas canvas) {
		// The legend goes four text heights below the plot, under the x labels at 1.5 heights,
		// inside the six heights reserved in onMeasure.
		float y = plotRect.bottom + textBounds.height() * 4;
		float len = Program.dpToPx(32f);
		// The total sample starts at the left edge and the nonstop sample at the horizontal
		// center.
		canvas.drawLine(plotRect.left, y, plotRect.left + len, y, runPaint);
		canvas.drawCircle(plotRect.left, y, runPaint.getStrokeWidth(), runPaint);
		canvas.drawCircle(plotRect.left + len, y, runPaint.getStrokeWidth(), runPaint);
		canvas.drawText(totalLabel, plotRect.left + len * 1.5f, y + textBounds.height() / 2, legendPaint);

		canvas.drawLine(plotRect.centerX(), y, plotRect.centerX() + len, y, sprintPaint);
		canvas.drawCircle(plotRect.centerX(), y, sprintPaint.getStrokeWidth(), sprintPaint);
		canvas.drawCircle(plotRect.centerX() + len, y, sprintPaint.getStrokeWidth(), sprintPaint);
		canvas.drawText(nonstopLabel, plotRect.centerX() + len * 1.5f, y + textBounds.height() / 2, legendPaint);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		drawGrid(canvas);
		drawLabels(canvas);
		drawLegend(canvas);
		drawSeries(canvas, runMinutes, runPaint);
		drawSeries(canvas, sprintMinutes, sprintPaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Space is kept for the y labels on the left and six text heights at the bottom for the x
		// labels and the legend.
		plotRect.set(getPaddingLeft() + textBounds.width(), getPaddingTop(), getMeasuredWidth() - getPaddingRight(), getMeasuredHeight() - getPaddingBottom() - textBounds.height() * 6);

		// For example, 20 logs give xStep 5, and a 400 px plot gives stepX 100, with lines at
		// +100, +200 and +300; +400 equals right and is not drawn. With no logs, stepX is infinite
		// or NaN and no line is added.
		float stepX = xStep * (plotRect.right - plotRect.left) / (float) recordCount;
		xGridLines = new ArrayList<>();
		for (float x = plotRect.left + stepX; x < plotRect.right; x += stepX) {
			xGridLines.add(x);
		}

		// For example, a range of 20..50 gives yStep 5, and a 300 px height gives 50 px, with five
		// lines labelled 25 to 45; the top edge is excluded.
		float stepY = yStep * (plotRect.bottom - plotRect.top) / (float) (maxValue - minValue);
		yGridLines = new ArrayList<>();
		for (float y = plotRect.bottom - stepY; y > plotRect.top; y -= stepY) {
			yGridLines.add(y);
		}
	}

	public void setData(List<TrainingLog> trainingLogs) {
		recordCount = trainingLogs.size();

		runMinutes = new ArrayList<>();
		sprintMinutes = new ArrayList<>();
		for (TrainingLog log : trainingLogs) {
			// Integer division drops partial minutes, so 150 becomes 2.
			runMinutes.add((log.countByType("run") + log.countByType("sprint")) / 60);
			sprintMinutes.add(WorkoutUtils.getLongestRunStreak(log) / 60);
		}

		// With an empty list, the previous range is kept, which is 0..10 the first time.
		if (!trainingLogs.isEmpty()) {
			maxValue = Collections.max(runMinutes);
			maxValue = Math.max(maxValue, Collections.max(sprintMinutes));
			minValue = Collections.min(runMinutes);
			minValue = Math.min(minValue, Collections.min(sprintMinutes));

			// The maximum is always raised by 10 past its lower ten and the minimum is lowered to
			// its ten: 47 becomes 50, 40 becomes 50, and 23 becomes 20.
			maxValue = maxValue / 10 * 10 + 10;
			minValue = minValue / 10 * 10;
		}

		// The x step comes from the number of logs, and the y step from the widened range.
		xStep = niceStep(trainingLogs.size());
		yStep = niceStep(maxValue - minValue);

		// postInvalidate and post allow setData to be called off the UI thread. The new layout
		// places the grid lines for the new steps.
		post(this::requestLayout);
		postInvalidate();
	}
}
