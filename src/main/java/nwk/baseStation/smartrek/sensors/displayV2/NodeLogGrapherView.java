/*
 * Draws a time graph of one or more series on a dark background. It shows a unit label, GRID_LINES
 * + 1 horizontal grid lines with their values, and start and end timestamps, then draws each
 * series as dots joined by a path. Each series comes wrapped in a MultipleZoomSeries, which builds
 * coarser copies up front so that onDraw can pick one with no more points than the plot is wide in
 * pixels. The value axis comes from the GrapherViewStyle or is fitted to the data, and the time
 * axis spans the finest level of every series. addDataSet keeps the series list and the style list
 * index-aligned.
 */
package nwk.baseStation.smartrek.sensors.displayV2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.achartengine.model.TimeSeries;

/**
 * One graph of the node log: value against time for one or more data sets sharing a unit.
 * Points further apart in time than the style's gap are not joined.
 */
public class NodeLogGrapherView extends View {
	public final static String TAG = "NodeLogGrapherView";
	final static int BKG_COLOR = 0xFF101820, GRID_COLOR = 0xFF3A4A5A, TEXT_COLOR = 0xFFC2E3FF;
	/**
	 * Counts intervals, not lines: onDraw draws GRID_LINES + 1 lines, bottom and top included.
	 */
	final static int GRID_LINES = 4;

	public static class GrapherViewStyle {
		final String mUnitName;
		final double mMin;
		final double mMax;
		final boolean mAutoScale;
		/**
		 * Compared against differences of X values, which onDraw formats as epoch milliseconds.
		 */
		final long mMaxGapMsec;

		/**
		 * @param autoScale true: the value axis spans the data; false: min..max
		 * @param maxGapMsec points further apart than this are not joined by a line
		 */
		public GrapherViewStyle(String unitName, double min, double max, boolean autoScale, long maxGapMsec) {
			mUnitName = unitName;
			mMin = min;
			mMax = max;
			mAutoScale = autoScale;
			mMaxGapMsec = maxGapMsec;
		}
	}

	public static class DataSetStyle {
		final int mColor;

		public DataSetStyle(int color) {
			mColor = color;
		}
	}

	/**
	 * A series and its coarser copies (zoom levels): each level keeps, of every 4 points of the
	 * level before, the lowest and the highest in time order, so peaks survive. Built where it
	 * is made (in the background), reporting the points produced.
	 */
	public static class MultipleZoomSeries {
		public interface OnProgressUpdateListener {
			void onProgressUpdate(int delta);
		}

		final static int MIN_LEVEL_POINTS = 64;
		final List<TimeSeries> mLevels = new ArrayList<>();

		public MultipleZoomSeries(TimeSeries series, OnProgressUpdateListener listener) {
			mLevels.add(series);
			TimeSeries level = series;
			// Each pass keeps at most 2 of every 4 points. So 1000 points give at most 500, 250,
			// 126, then 64, and building stops there.
			while (level.getItemCount() > MIN_LEVEL_POINTS) {
				TimeSeries next = new TimeSeries(series.getTitle());
				for (int i = 0; i < level.getItemCount(); i += 4) {
					// Strict comparisons keep the earliest index on ties, so a flat group gives lo
					// == hi and adds a single point.
					int lo = i, hi = i;
					for (int j = i; j < Math.min(i + 4, level.getItemCount()); j++) {
						if (level.getY(j) < level.getY(lo)) lo = j;
						if (level.getY(j) > level.getY(hi)) hi = j;
					}
					// Adding the earlier index first keeps each level in time order.
					next.add(level.getX(Math.min(lo, hi)), level.getY(Math.min(lo, hi)));
					if (lo != hi) next.add(level.getX(Math.max(lo, hi)), level.getY(Math.max(lo, hi)));
				}
				// The delta is the point count of the level just built.
				if (listener != null) listener.onProgressUpdate(next.getItemCount());
				mLevels.add(next);
				level = next;
			}
		}

		public TimeSeries get(int level) { return mLevels.get(level); }

		/** the finest level with at most maxPoints points (else the coarsest) */
		TimeSeries getForPoints(int maxPoints) {
			// Levels run from finest to coarsest, so the first match is the finest that fits.
			for (TimeSeries level : mLevels) if (level.getItemCount() <= maxPoints) return level;
			return mLevels.get(mLevels.size() - 1);
		}
	}

	final GrapherViewStyle mStyle;
	final List<MultipleZoomSeries> mSeries = new ArrayList<>();
	final List<DataSetStyle> mSetStyles = new ArrayList<>();
	final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public NodeLogGrapherView(Context context, GrapherViewStyle style) {
		super(context);
		mStyle = style;
		// Text size is 12 sp in pixels, and onDraw also derives its margins from it.
		mPaint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
	}

	public void addDataSet(MultipleZoomSeries series, DataSetStyle style) {
		mSeries.add(series);
		mSetStyles.add(style);
		invalidate();
	}

	public List<MultipleZoomSeries> getDataSets() { return mSeries; }

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight();
		canvas.drawColor(BKG_COLOR);
		// The background is painted before this return, so an empty or unsized view still shows
		// it.
		if (mSeries.isEmpty() || w <= 0 || h <= 0) return;
		// The sentinels let the first series' extents replace them. On a fixed scale, Y keeps the
		// style's min..max.
		double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = mStyle.mMin, maxY = mStyle.mMax;
		if (mStyle.mAutoScale) {
			minY = Double.MAX_VALUE;
			maxY = -Double.MAX_VALUE;
		}
		for (MultipleZoomSeries s : mSeries) {
			// Extents come from level 0, the full data, so the axes do not depend on which zoom
			// level is drawn.
			TimeSeries all = s.get(0);
			minX = Math.min(minX, all.getMinX());
			maxX = Math.max(maxX, all.getMaxX());
			if (mStyle.mAutoScale) {
				minY = Math.min(minY, all.getMinY());
				maxY = Math.max(maxY, all.getMaxY());
			}
		}
		// A flat range gets a span of 1 so that the divisions below never divide by zero; for
		// example, all values 5 give 5..6.
		if (maxY <= minY) maxY = minY + 1;
		if (maxX <= minX) maxX = minX + 1;

		float text = mPaint.getTextSize();
		// Margins are in text heights: 4 on the left for value labels, and 1.5 above and below for
		// the unit and the dates.
		float left = text * 4, right = w - text, top = text * 1.5f, bottom = h - text * 1.5f;
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(TEXT_COLOR);
		canvas.drawText(mStyle.mUnitName, left, text, mPaint);
		for (int i = 0; i <= GRID_LINES; i++) {
			// i = 0 is the bottom at minY. For minY 0 and maxY 20 the labels read 0.0, 5.0, 10.0,
			// 15.0, 20.0, with each baseline lowered a third of the text height to sit on its
			// line.
			float y = bottom - (bottom - top) * i / GRID_LINES;
			mPaint.setColor(GRID_COLOR);
			canvas.drawLine(left, y, right, y, mPaint);
			mPaint.setColor(TEXT_COLOR);
			canvas.drawText(String.format(Locale.US, "%.1f", minY + (maxY - minY) * i / GRID_LINES), 2, y + text / 3, mPaint);
		}
		SimpleDateFormat fmt = new SimpleDateFormat("MM-dd HH:mm", Locale.US);
		canvas.drawText(fmt.format((long) minX), left, h - 2, mPaint);
		String end = fmt.format((long) maxX);
		// The end timestamp is right-aligned to the plot edge.
		canvas.drawText(end, right - mPaint.measureText(end), h - 2, mPaint);

		mPaint.setStrokeWidth(2);
		for (int k = 0; k < mSeries.size(); k++) {
			// Plot width in pixels is the point budget. A 300 px plot takes the finest level with
			// at most 300 points.
			TimeSeries s = mSeries.get(k).getForPoints((int) (right - left));
			mPaint.setColor(mSetStyles.get(k).mColor);
			Path path = new Path();
			for (int i = 0; i < s.getItemCount(); i++) {
				float x = (float) (left + (right - left) * (s.getX(i) - minX) / (maxX - minX));
				// Values outside minY..maxY, possible on a fixed scale, are clamped to the edge.
				float y = (float) (bottom - (bottom - top) * (Math.max(minY, Math.min(maxY, s.getY(i))) - minY) / (maxY - minY));
				// The first point, or one more than mMaxGapMsec after the previous point of the
				// chosen level, starts a new subpath instead of being joined.
				if (i > 0 && s.getX(i) - s.getX(i - 1) <= mStyle.mMaxGapMsec) path.lineTo(x, y);
				else path.moveTo(x, y);
				// Style switches per point: dots are filled here, and the path is stroked after
				// the loop.
				mPaint.setStyle(Paint.Style.FILL);
				canvas.drawCircle(x, y, 4, mPaint);
			}
			mPaint.setStyle(Paint.Style.STROKE);
			canvas.drawPath(path, mPaint);
		}
	}
}
