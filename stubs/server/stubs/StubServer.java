package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stub server: stands in for the outside servers the app talks to. It listens on loopback only,
 * on the port of the system property stub.port (default 18765, the port the metadata asset
 * names), and serves the files under stubs/data (system property stub.data): the feeds under
 * /feeds/, pages under /pages/ and enclosures under /media/. Anything else answers 404.
 */
public final class StubServer {
	private static StubServer running;

	private final HttpServer server;
	private final File data;

	private StubServer(int port, File data) throws IOException {
		this.data = data;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts the server once per process; later calls return the running one. */
	public static synchronized StubServer start() throws IOException {
		if (running == null) {
			running = new StubServer(Integer.getInteger("stub.port", 18765), new File(System.getProperty("stub.data", "stubs/data")));
		}
		return running;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		File file = new File(data, path);
		boolean served = !path.contains("..") && (path.startsWith("/feeds/") || path.startsWith("/pages/") || path.startsWith("/media/"))
				&& file.isFile();
		byte[] body = served ? Files.readAllBytes(file.toPath()) : "Not found".getBytes();
		exchange.getResponseHeaders().set("Content-Type", served ? contentType(path) : "text/plain");
		exchange.sendResponseHeaders(served ? 200 : 404, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String contentType(String path) {
		if (path.endsWith(".rss")) {
			return "application/rss+xml";
		} else if (path.endsWith(".atom")) {
			return "application/atom+xml";
		} else if (path.endsWith(".rdf")) {
			return "application/rdf+xml";
		} else if (path.endsWith(".mp3")) {
			return "audio/mpeg";
		}
		return "text/html";
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("Stub server on 127.0.0.1:" + Integer.getInteger("stub.port", 18765));
	}
}
