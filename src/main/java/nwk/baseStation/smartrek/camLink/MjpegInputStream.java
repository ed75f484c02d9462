package nwk.baseStation.smartrek.camLink;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The body of a multipart MJPEG stream, read one JPEG frame at a time.
 */
public class MjpegInputStream extends DataInputStream {
	public final static String TAG = "MjpegInputStream";

	private static final Pattern CONTENT_LENGTH = Pattern.compile("content-length:\\s*(\\d+)");

	public MjpegInputStream(InputStream in) {
		super(in);
	}

	/** GETs url with the client (and its timeouts); user and password, when given, answer the camera's HTTP authentication. */
	public static MjpegInputStream read(DefaultHttpClient client, String url, String user, String password) throws IOException {
		HttpEntity body = get(client, url, user, password);
		return (body == null) ? null : new MjpegInputStream(body.getContent());
	}

	/** The body of a GET on url (null when there is none); a status other than 200 throws. */
	static HttpEntity get(DefaultHttpClient client, String url, String user, String password) throws IOException {
		if (user != null) {
			client.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(user, password));
		}
		HttpResponse res = client.execute(new HttpGet(url));
		if (res.getStatusLine().getStatusCode() != 200) {
			if (res.getEntity() != null) {
				res.getEntity().consumeContent();
			}
			throw new IOException("HTTP " + res.getStatusLine().getStatusCode());
		}
		return res.getEntity();
	}

	/** Skips to the next JPEG start (FF D8) and reads the frame by its part's Content-Length, or up to its end (FF D9). */
	public Bitmap readMjpegFrame() throws IOException {
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		int prev = readUnsignedByte();
		int b = readUnsignedByte();
		while (!((prev == 0xFF) && (b == 0xD8))) {
			header.write(prev);
			prev = b;
			b = readUnsignedByte();
		}
		Matcher m = CONTENT_LENGTH.matcher(header.toString("ISO-8859-1").toLowerCase(Locale.US));
		int length = -1;
		while (m.find()) {
			length = Integer.parseInt(m.group(1));
		}
		byte[] frame;
		if (length > 2) {
			frame = new byte[length];
			frame[0] = (byte) 0xFF;
			frame[1] = (byte) 0xD8;
			readFully(frame, 2, length - 2);
		} else {
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			jpeg.write(0xFF);
			jpeg.write(0xD8);
			do {
				prev = b;
				b = readUnsignedByte();
				jpeg.write(b);
			} while (!((prev == 0xFF) && (b == 0xD9)));
			frame = jpeg.toByteArray();
		}
		return BitmapFactory.decodeByteArray(frame, 0, frame.length);
	}
}
