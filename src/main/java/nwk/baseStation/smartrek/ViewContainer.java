package nwk.baseStation.smartrek;

import android.view.View;

/**
 * A screen's root view under the name it is mapped by (see NwkDebugClient.ViewMapper). Two
 * containers are equal when they hold the same view under the same name.
 */
public class ViewContainer {
	public final static String TAG = "ViewContainer";

	public final View mView;
	public final String mName;

	public ViewContainer(View view, String name) {
		mView = view;
		mName = name;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ViewContainer))
			return false;
		ViewContainer other = (ViewContainer) o;
		return mView == other.mView && (mName == null ? other.mName == null : mName.equals(other.mName));
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(mView) * 31 + (mName == null ? 0 : mName.hashCode());
	}
}
