package nwk.baseStation.smartrek;

import android.os.Bundle;

/**
 * A FragmentActivity whose root view is mapped for the debug client (NwkDebugClient.ViewMapper)
 * while it lives: DebugFragmentActivity's hooks, called for the subclass.
 */
public class MappedFragmentbActivity extends DebugFragmentActivity {
	public final static String TAG = "MappedFragmentbActivity";

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onCreateEnd();
	}

	@Override
	protected void onDestroy() {
		onDestroyEnd();
		super.onDestroy();
	}
}
