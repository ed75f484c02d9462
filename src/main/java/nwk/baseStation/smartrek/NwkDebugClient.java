package nwk.baseStation.smartrek;

import java.util.ArrayList;
import java.util.List;

/**
 * Debug client side of the base station. ViewMapper keeps the root views of the screens now shown,
 * each under its screen name, for the debug client to look them up.
 */
public class NwkDebugClient {
	public final static String TAG = "NwkDebugClient";

	public static class ViewMapper {
		private static final List<ViewContainer> sViews = new ArrayList<ViewContainer>();

		public static synchronized void registerView(ViewContainer container) {
			if (container != null && container.mView != null && !sViews.contains(container))
				sViews.add(container);
		}

		public static synchronized void unregisterView(ViewContainer container) {
			sViews.remove(container);
		}
	}
}
