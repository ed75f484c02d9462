package nwk.baseStation.smartrek;

/**
 * Values fixed per release build.
 */
public class ReleaseConfig {
	public final static String TAG = "ReleaseConfig";

	/** The web app's base link offered to users; set per build through the system property nwk.webAppUrl (blank when unset). */
	public static String getWebAppUrl() {
		return System.getProperty("nwk.webAppUrl", "");
	}
}
