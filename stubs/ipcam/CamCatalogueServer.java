package ipcam;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the camera model catalogue server (a host that can't be had): an HTTP server on
 * loopback that answers every GET with the catalogue file given to it (CamMapping.ini text). Run it
 * with `java ipcam.CamCatalogueServer PORT FILE` and point the program at it with the system
 * property nwk.camCatalogueUrl=http://127.0.0.1:PORT/IpCamList.php.
 */
public class CamCatalogueServer {
	private final HttpServer mServer;

	public CamCatalogueServer(int port, final File catalogue) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				byte[] body = Files.readAllBytes(catalogue.toPath());
				ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
				ex.close();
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

	public static void main(String[] args) throws IOException {
		CamCatalogueServer server = new CamCatalogueServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("camera catalogue stand-in on 127.0.0.1:" + server.getPort());
	}
}
