package nwk.baseStation.smartrek;

import android.os.Environment;

import java.io.File;

import org.apache.commons.io.FileUtils;

/**
 * Files under the external storage root, named by paths relative to it.
 */
public class SDCard {
	public final static String TAG = "SDCard";

	public static File getFileInSD(String relPath) {
		return new File(Environment.getExternalStorageDirectory(), relPath);
	}

	public static boolean DeleteFolderRecursiveInSD(String relPath) {
		return FileUtils.deleteQuietly(getFileInSD(relPath));
	}
}
