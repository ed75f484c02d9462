package nwk.baseStation.smartrek;

import com.mapquest.android.maps.GeoPoint;
import com.mapquest.android.maps.OverlayItem;

/**
 * A node or note marker on the map; the title holds the node's row _id as text.
 */
public class POINodeOverlayItem extends OverlayItem {
	final int mMacInt;
	final int mType;
	final boolean mIsActiveNode;

	public POINodeOverlayItem(GeoPoint point, String title, String snippet) {
		this(point, title, snippet, 0, -1, false);
	}

	public POINodeOverlayItem(GeoPoint point, String title, String snippet, int macInt, int type, boolean isActiveNode) {
		super(point, title, snippet);
		mMacInt = macInt;
		mType = type;
		mIsActiveNode = isActiveNode;
	}
}
