package nwk.baseStation.smartrek.camLink;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * One camera snapshot fetched with one HTTP GET.
 */
public class ImgFetchInputStream {
	public final static String TAG = "ImgFetchInputStream";

	/**
	 * The body of a GET on url (the JPEG bytes), or null when there is none. User and password, when
	 * given, answer the camera's HTTP authentication. Unless keepConnection, the client's connections
	 * are shut down afterwards.
	 */
	public static byte[] fetchImgFrame(DefaultHttpClient client, String url, String user, String password, boolean keepConnection) throws IOException {
		try {
			HttpEntity body = MjpegInputStream.get(client, url, user, password);
			return (body == null) ? null : EntityUtils.toByteArray(body);
		} finally {
			if (!keepConnection) {
				client.getConnectionManager().shutdown();
			}
		}
	}
}
