package nwk.baseStation.smartrek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private static Activity sMain;

	/** Stops the poller of the program the last test started: its thread would outlive the test and reach the next one's store. */
	public static void stopProgram() {
		if (sMain != null) NwkGlobals.getDatabaseUIThreadSyncer().stop(sMain);
		sMain = null;
	}

	/** Starts the manifest's launcher activity and follows it to the main screen. */
	public static Activity startProgram() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
		main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		Activity launcher = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), main).setup().get();
		Intent next = Shadows.shadowOf(launcher).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		ShadowLooper.idleMainLooper();
		sMain = screen;
		return screen;
	}

	/**
	 * Opens a tab of the main screen and returns its screen, started from the tab's own intent as the tab host
	 * would (Robolectric's TabHost doesn't start it).
	 */
	public static Activity openTab(TabActivity screen, String tag) throws Exception {
		screen.getTabHost().setCurrentTabByTag(tag);
		Intent intent = Shadows.shadowOf(Shadows.shadowOf(screen.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
		Activity tab = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		ShadowLooper.idleMainLooper();
		return tab;
	}

	@Test
	public void launcherOpensMainScreenWhichShowsLogBarEvents() throws Exception {
		Activity screen = startProgram();
		assertTrue(screen instanceof NwkBaseStationActivity);
		NwkBaseStationActivity.sendLogBarEvent(screen, "radio link up", false);
		ShadowLooper.idleMainLooper();
		assertEquals("radio link up", ((TextView) screen.findViewById(R.id.main_logBar)).getText().toString());
	}
}
