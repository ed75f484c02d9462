/*
 * Answers what the tile cache asks of a source: whether the id is valid, its logo, its file
 * extensions, how tiles are addressed and its base URLs. Only id 0 is valid. Every other getter
 * ignores the id and answers for that one source.
 */
package nwk.baseStation.smartrek;

/**
 * The tile sources the map can cache, keyed by NwkGlobals.MapConfig.mapSourceID. The system property
 * "nwk.tileserver" (or TILE_SERVER_OVERRIDE) replaces every base URL by that server's /street/ and /sat/ folders.
 */
public class NwkMapSource {
	public final static String TAG = "NwkMapSource";
	public final static int SOURCE_MAPQUEST = 0;

	/**
	 * Read once when the class loads. Being public and not final, it can also be set in code,
	 * which takes effect on the next getSourceURL call.
	 */
	public static String TILE_SERVER_OVERRIDE = System.getProperty("nwk.tileserver");

	private final static String[] MAPQUEST_STREET = {
		"http://otile1.mqcdn.com/tiles/1.0.0/map/", "http://otile2.mqcdn.com/tiles/1.0.0/map/",
		"http://otile3.mqcdn.com/tiles/1.0.0/map/", "http://otile4.mqcdn.com/tiles/1.0.0/map/" };
	private final static String[] MAPQUEST_SAT = {
		"http://otile1.mqcdn.com/tiles/1.0.0/sat/", "http://otile2.mqcdn.com/tiles/1.0.0/sat/",
		"http://otile3.mqcdn.com/tiles/1.0.0/sat/", "http://otile4.mqcdn.com/tiles/1.0.0/sat/" };

	public static boolean isMapSourceValid(int id) {
		return id == SOURCE_MAPQUEST;
	}

	public static int getLogoResDwg(int id) {
		return R.drawable.logo_mapquest;
	}

	public static String getSourceFileExt(int id) {
		return ".png";
	}

	public static String getDestFileExt(int id) {
		return ".png";
	}

	public static boolean usesQuadKey(int id) {
		return false;
	}

	/**
	 * With the override the array has a single entry. Otherwise it holds the four numbered hosts
	 * of the chosen layer, each serving the same path.
	 */
	public static String[] getSourceURL(int id, boolean satellite) {
		if (TILE_SERVER_OVERRIDE != null) {
			return new String[] { TILE_SERVER_OVERRIDE + (satellite ? "/sat/" : "/street/") };
		}
		return satellite ? MAPQUEST_SAT : MAPQUEST_STREET;
	}
}
