package nwk.baseStation.smartrek.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * The camera grid: lines of cells, ceil(sqrt(n)) cells a line. In VERTICAL orientation the lines are
 * rows that share the remembered width; in HORIZONTAL they are columns that share the remembered
 * height. A cell has the aspect of the first camera frame shown (4:3 until there is one).
 */
public class GridCam extends LinearLayout {
	public final static String TAG = "GridCam";

	private int mSelectedCam = -1;
	private boolean mIsMaximized = false;
	private int mWidthMem = 0;
	private int mHeightMem = 0;
	private int mCellWidth = 0;
	private int mCellHeight = 0;
	private int mCount = -1;
	private int mPerLine = 0;

	public GridCam(Context context) {
		super(context);
	}

	public int getSelectedCam() { return mSelectedCam; }
	public void setSelectedCam(int index) { mSelectedCam = index; }
	public boolean isMaximized() { return mIsMaximized; }
	public void setMaximized(boolean isMaximized) { mIsMaximized = isMaximized; }
	public int getWidthMem() { return mWidthMem; }
	public void setWidthMem(int width) { mWidthMem = width; }
	public int getHeightMem() { return mHeightMem; }
	public void setHeightMem(int height) { mHeightMem = height; }
	public int getCellWidth() { return mCellWidth; }
	public int getCellHeight() { return mCellHeight; }

	/** Computes the grid for these views; true when it differs from the one laid out or a view is not in it yet. */
	public boolean calcSpecGrid(ArrayList<ImageViewCamV2> imgViews) {
		int count = imgViews.size();
		int perLine = (int) Math.ceil(Math.sqrt(count));
		double aspect = 0.75;
		boolean isAspectSet = false;
		boolean isAttached = true;
		for (ImageViewCamV2 v : imgViews) {
			Drawable d = v.getDrawable();
			if (!isAspectSet && (d != null) && (d.getIntrinsicWidth() > 0) && (d.getIntrinsicHeight() > 0)) {
				aspect = d.getIntrinsicHeight() / (double) d.getIntrinsicWidth();
				isAspectSet = true;
			}
			isAttached &= (v.getParent() != null) && (((ViewGroup) v.getParent()).getParent() != null);
		}
		int cellWidth, cellHeight;
		if (perLine == 0) {
			cellWidth = cellHeight = 0;
		} else if (getOrientation() == VERTICAL) {
			cellWidth = mWidthMem / perLine;
			cellHeight = (int) Math.round(cellWidth * aspect);
		} else {
			cellHeight = mHeightMem / perLine;
			cellWidth = (int) Math.round(cellHeight / aspect);
		}
		boolean isChanged = !isAttached || (count != mCount) || (perLine != mPerLine) || (cellWidth != mCellWidth) || (cellHeight != mCellHeight);
		mCount = count;
		mPerLine = perLine;
		mCellWidth = cellWidth;
		mCellHeight = cellHeight;
		return isChanged;
	}

	/** Puts image view i into cell layout i and the cells into lines, as computed by calcSpecGrid. */
	public void updateGridView(ArrayList<ImageViewCamV2> imgViews, ArrayList<LinearLayout> cells) {
		removeAllViews();
		LinearLayout line = null;
		for (int i = 0; (i < imgViews.size()) && (i < cells.size()); i++) {
			if (i % mPerLine == 0) {
				line = new LinearLayout(getContext());
				line.setOrientation(getOrientation() == VERTICAL ? HORIZONTAL : VERTICAL);
				addView(line);
			}
			LinearLayout cell = cells.get(i);
			ImageViewCamV2 img = imgViews.get(i);
			if (cell.getParent() != null) {
				((ViewGroup) cell.getParent()).removeView(cell);
			}
			if (img.getParent() != null) {
				((ViewGroup) img.getParent()).removeView(img);
			}
			cell.addView(img, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			line.addView(cell, new LinearLayout.LayoutParams(mCellWidth, mCellHeight));
		}
	}
}
