package nwk.baseStation.smartrek.camLink;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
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
			MjpegInputStream.setCredentials(client, user, password);
			HttpResponse res = client.execute(new HttpGet(url));
			if (res.getStatusLine().getStatusCode() != 200) {
				throw new IOException("HTTP " + res.getStatusLine().getStatusCode());
			}
			return (res.getEntity() == null) ? null : EntityUtils.toByteArray(res.getEntity());
		} finally {
			if (!keepConnection) {
				client.getConnectionManager().shutdown();
			}
		}
	}
}
