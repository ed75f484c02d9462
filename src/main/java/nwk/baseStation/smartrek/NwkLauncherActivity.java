/*
 * Every start of the program lands on NwkBaseStationActivity, and this screen closes itself right
 * away. createLaunchIntent builds an intent that can reopen it from a context that is not an
 * activity.
 */
package nwk.baseStation.smartrek;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * The program's start: opens the main screen and steps aside.
 */
public class NwkLauncherActivity extends Activity {

	public static Intent createLaunchIntent(Context ctx) {
		Intent intent = new Intent(ctx, NwkLauncherActivity.class);
		// NEW_TASK lets a service or receiver context start it. SINGLE_TOP reuses an instance
		// already on top instead of stacking another.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, NwkBaseStationActivity.class));
		// Closing right after the start keeps this screen out of the back stack, so Back from the
		// main screen leaves the program.
		finish();
	}
}
