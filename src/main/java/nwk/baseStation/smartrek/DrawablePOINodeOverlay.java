package nwk.baseStation.smartrek;

import com.mapquest.android.maps.ItemizedOverlay;
import com.mapquest.android.maps.MapView;

import java.util.ArrayList;

/**
 * Node or note markers; the whole set is replaced by each icon run's package.
 */
public class DrawablePOINodeOverlay extends ItemizedOverlay<POINodeOverlayItem> {
	public final static String TAG = "DrawablePOINodeOverlay";
	private final MapView mMap;

	public DrawablePOINodeOverlay(MapView map) {
		super(null);
		mMap = map;
	}

	public void swapBackedData(NwkMapActivity.POINodeMapRefreshPackage pkg) {
		mItems = pkg != null ? pkg.mNodeOverlayList : new ArrayList<POINodeOverlayItem>();
		mMap.invalidate();
	}

	public POINodeOverlayItem getItemExt(int idx) {
		return getItem(idx);
	}
}
