// Stand-in for the MapQuest Android Maps SDK (com.mapquest.android.maps), which no public repository serves:
// the bubble a MapView shows above an item, with the item's title and snippet.
package com.mapquest.android.maps;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

public class AnnotationView extends TextView {
	private OverlayItem mItem;
	private String mTitle = "";

	public AnnotationView(MapView map) {
		super(map.getContext());
		GradientDrawable bkg = new GradientDrawable();
		bkg.setColor(0xf0ffffff);
		bkg.setStroke(2, 0xff333333);
		setBackground(bkg);
		setTextColor(0xff000000);
		setPadding(12, 8, 12, 8);
		setVisibility(View.GONE);
		map.addView(this);
	}

	OverlayItem getItem() {
		return mItem;
	}

	int getMarkerHeight() {
		return mItem.getMarker() != null ? mItem.getMarker().getIntrinsicHeight() : 0;
	}

	public void showAnnotationView(OverlayItem item) {
		mItem = item;
		mTitle = item.getTitle();
		update();
		setVisibility(View.VISIBLE);
		bringToFront();
	}

	public void setTitle(String title) {
		mTitle = title;
		update();
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	private void update() {
		String snippet = mItem != null ? mItem.getSnippet() : null;
		setText(snippet != null && snippet.length() > 0 ? mTitle + "\n" + snippet : mTitle);
	}
}
