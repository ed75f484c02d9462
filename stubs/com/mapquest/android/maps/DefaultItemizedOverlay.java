// Stand-in for the MapQuest Android Maps SDK (com.mapquest.android.maps), which no public repository serves:
// an ItemizedOverlay filled item by item.
package com.mapquest.android.maps;

import android.graphics.drawable.Drawable;

public class DefaultItemizedOverlay extends ItemizedOverlay<OverlayItem> {
	public DefaultItemizedOverlay(Drawable defaultMarker) {
		super(defaultMarker);
	}

	public void addItem(OverlayItem item) {
		mItems.add(item);
	}

	public void clear() {
		mItems.clear();
	}
}
