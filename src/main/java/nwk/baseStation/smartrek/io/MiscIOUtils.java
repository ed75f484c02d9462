/*
 * Decodes a byte array as UTF-8 text with the standard String constructor.
 */
package nwk.baseStation.smartrek.io;

import java.nio.charset.Charset;

public class MiscIOUtils {
	public final static String TAG = "MiscIOUtils";

	public static String byteArray2String(byte[] data) {
		return new String(data, Charset.forName("UTF-8"));
	}
}
