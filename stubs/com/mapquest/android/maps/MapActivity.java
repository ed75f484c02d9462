// Stand-in for the MapQuest Android Maps SDK (com.mapquest.android.maps), which no public repository serves:
// the activity base class that hosts a MapView.
package com.mapquest.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
