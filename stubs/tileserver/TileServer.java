// Stand-in for the map tile servers that NwkMapSource names (street and satellite tiles over HTTP). It listens on
// loopback only and answers GET /street/Z/X/Y.png and GET /sat/Z/X/Y.png with a plain 256 px PNG tile (a light or
// dark green square, two shades in a checkerboard so tile edges show); anything else gets 404.
// Use: java -cp <classes> tileserver.TileServer [port], then start the program with the system property
// nwk.tileserver=http://127.0.0.1:<port> (or set NwkMapSource.TILE_SERVER_OVERRIDE) and cache a map from the map
// tab's "More" menu.
package tileserver;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class TileServer {
	public final static int[] STREET_RGB = { 0xdde8cc, 0xd3dfc2 };
	public final static int[] SAT_RGB = { 0x386b38, 0x2e5d2e };
	private final static Pattern TILE = Pattern.compile("GET /(street|sat)/(\\d+)/(\\d+)/(\\d+)\\.png HTTP.*");
	private final ServerSocket mSocket;
	private final AtomicInteger mServed = new AtomicInteger();

	public TileServer(int port) throws IOException {
		mSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(new Runnable() {
			public void run() {
				while (!mSocket.isClosed()) {
					try (Socket s = mSocket.accept()) {
						answer(s);
					} catch (IOException e) {
						// closed, or the client went away
					}
				}
			}
		}, "TileServer");
		t.setDaemon(true);
		t.start();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + mSocket.getLocalPort();
	}

	public int getServedCount() {
		return mServed.get();
	}

	public void stop() throws IOException {
		mSocket.close();
	}

	private void answer(Socket s) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
		String request = in.readLine();
		for (String l = in.readLine(); l != null && l.length() > 0; l = in.readLine()) {
			// skip the headers
		}
		OutputStream out = s.getOutputStream();
		Matcher m = TILE.matcher(request == null ? "" : request);
		if (!m.matches() || Integer.parseInt(m.group(2)) > 19) {
			out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
		} else {
			boolean sat = m.group(1).equals("sat");
			boolean odd = (Integer.parseInt(m.group(3)) + Integer.parseInt(m.group(4))) % 2 == 1;
			int rgb = (sat ? SAT_RGB : STREET_RGB)[odd ? 1 : 0];
			byte[] png = plainPng(256, rgb);
			out.write(("HTTP/1.0 200 OK\r\nContent-Type: image/png\r\nContent-Length: " + png.length
					+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			out.write(png);
			mServed.incrementAndGet();
		}
		out.flush();
	}

	static byte[] plainPng(int size, int rgb) throws IOException {
		byte[] raw = new byte[size * (1 + size * 3)];
		for (int y = 0, i = 0; y < size; y++) {
			raw[i++] = 0;
			for (int x = 0; x < size; x++) {
				raw[i++] = (byte) (rgb >> 16);
				raw[i++] = (byte) (rgb >> 8);
				raw[i++] = (byte) rgb;
			}
		}
		Deflater d = new Deflater(9);
		d.setInput(raw);
		d.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		while (!d.finished()) z.write(buf, 0, d.deflate(buf));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(png, "IHDR", new byte[] { 0, 0, (byte) (size >> 8), (byte) size, 0, 0, (byte) (size >> 8), (byte) size, 8, 2, 0, 0, 0 });
		chunk(png, "IDAT", z.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		int n = data.length;
		long c = crc.getValue();
		out.write(new byte[] { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n });
		out.write(t);
		out.write(data);
		out.write(new byte[] { (byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c });
	}

	public static void main(String[] args) throws Exception {
		TileServer server = new TileServer(args.length > 0 ? Integer.parseInt(args[0]) : 8087);
		System.out.println("tile server at " + server.getBaseUrl());
		Thread.sleep(Long.MAX_VALUE);
	}
}
