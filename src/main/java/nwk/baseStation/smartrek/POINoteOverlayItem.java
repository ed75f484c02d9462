package nwk.baseStation.smartrek;

import com.mapquest.android.maps.GeoPoint;

/**
 * A note marker: a POINodeOverlayItem read by key (the MAC integer), type and selection (the active flag).
 */
public class POINoteOverlayItem extends POINodeOverlayItem {
	public POINoteOverlayItem(GeoPoint point, String title, String snippet, int key, int type, boolean selected) {
		super(point, title, snippet, key, type, selected);
	}

	public int getKey() {
		return mMacInt;
	}

	public int getType() {
		return mType;
	}

	public boolean isSelected() {
		return mIsActiveNode;
	}
}
