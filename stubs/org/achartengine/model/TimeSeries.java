package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for AChartEngine's TimeSeries (the chart library is not served by the registries):
 * a titled list of (time in ms, value) points with its bounds, as the node log builds and draws it.
 */
public class TimeSeries {
	final String mTitle;
	final List<double[]> mPoints = new ArrayList<>();
	double mMinX = Double.MAX_VALUE, mMaxX = -Double.MAX_VALUE, mMinY = Double.MAX_VALUE, mMaxY = -Double.MAX_VALUE;

	public TimeSeries(String title) {
		mTitle = title;
	}

	public String getTitle() { return mTitle; }

	public synchronized void add(double x, double y) {
		mPoints.add(new double[] { x, y });
		mMinX = Math.min(mMinX, x);
		mMaxX = Math.max(mMaxX, x);
		mMinY = Math.min(mMinY, y);
		mMaxY = Math.max(mMaxY, y);
	}

	public synchronized int getItemCount() { return mPoints.size(); }

	public synchronized double getX(int index) { return mPoints.get(index)[0]; }

	public synchronized double getY(int index) { return mPoints.get(index)[1]; }

	public double getMinX() { return mMinX; }

	public double getMaxX() { return mMaxX; }

	public double getMinY() { return mMinY; }

	public double getMaxY() { return mMaxY; }
}
