package ipcam;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Stand-in for an IP camera (a device): an HTTP server on loopback that serves a JPEG snapshot at
 * /snapshot.jpg and an MJPEG stream (multipart/x-mixed-replace, one frame every 100 ms) at
 * /video.mjpg. Each 320x240 frame shows four plain quadrants: red top left, green top right,
 * blue bottom left, yellow bottom right. Run it with `java ipcam.IpCamServer PORT` and give the
 * camera the LAN address 127.0.0.1, the port and the URI http://IPADDRESS/snapshot.jpg (JPEG mode)
 * or http://IPADDRESS/video.mjpg (MJPEG mode).
 */
public class IpCamServer {
	public final static int WIDTH = 320;
	public final static int HEIGHT = 240;

	private final HttpServer mServer;

	public IpCamServer(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.setExecutor(Executors.newCachedThreadPool());
		mServer.createContext("/snapshot.jpg", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				byte[] jpeg = frame();
				ex.getResponseHeaders().set("Content-Type", "image/jpeg");
				ex.sendResponseHeaders(200, jpeg.length);
				ex.getResponseBody().write(jpeg);
				ex.close();
			}
		});
		mServer.createContext("/video.mjpg", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				ex.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
				ex.sendResponseHeaders(200, 0);
				OutputStream out = ex.getResponseBody();
				try {
					while (true) {
						byte[] jpeg = frame();
						out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n").getBytes("US-ASCII"));
						out.write(jpeg);
						out.write("\r\n".getBytes("US-ASCII"));
						out.flush();
						Thread.sleep(100);
					}
				} catch (IOException | InterruptedException e) {
					// the viewer went away
				} finally {
					ex.close();
				}
			}
		});
		mServer.start();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	static byte[] frame() throws IOException {
		BufferedImage img = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		Color[] colors = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW };
		for (int i = 0; i < 4; i++) {
			g.setColor(colors[i]);
			g.fillRect((i % 2) * WIDTH / 2, (i / 2) * HEIGHT / 2, WIDTH / 2, HEIGHT / 2);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	public static void main(String[] args) throws IOException {
		IpCamServer server = new IpCamServer(Integer.parseInt(args[0]));
		System.out.println("IP camera stand-in on 127.0.0.1:" + server.getPort());
	}
}
