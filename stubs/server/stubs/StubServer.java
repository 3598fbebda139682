/*
 * Answers Twitter, forum and file requests from local data on loopback instead of the real hosts,
 * so its behaviour proves nothing about those services.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import com.google.gson.JsonElement;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.XmlRpcStreamServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stub server: stands in for the outside servers the app talks to. It listens on loopback only,
 * on the port of the system property stub.port (default 18765, the port the metadata asset
 * names), and serves the files under stubs/data (system property stub.data): the feeds under
 * /feeds/, pages under /pages/ and enclosures under /media/; /forum/mobiquo.php is the forum's
 * XML-RPC mobile API (ForumApi), /twitter/1.1/ the Twitter REST endpoints (TwitterApi).
 * Anything else answers 404.
 */
public final class StubServer {
	private static StubServer running;

	private final HttpServer server;
	private final File data;
	private final ForumApi forum;
	private final TwitterApi twitter;
	/** Session cookie value to the id of its logged-in user. */
	private final Map<String, String> sessions = new ConcurrentHashMap<>();

	private StubServer(int port, File data) throws IOException {
		this.data = data;
		forum = new ForumApi(new File(data, "forum.json").toPath());
		twitter = new TwitterApi(new File(data, "tweets.json").toPath());
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.createContext("/forum/mobiquo.php", this::handleForum);
		server.createContext("/twitter/1.1/", this::handleTwitter);
		server.start();
	}

	private void handleTwitter(HttpExchange exchange) throws IOException {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		// Any header beginning "Basic " passes unchecked, whereas Twitter's v1.1 endpoints need
		// OAuth or a bearer token; a header with another scheme ends in 404 here, not 401.
		JsonElement answer = authorization == null || !authorization.startsWith("Basic ") ? null
				: twitter.get(exchange.getRequestURI().getPath().substring("/twitter/1.1/".length()), exchange.getRequestURI().getRawQuery());
		// Every failure carries the error code 34 body, which Twitter uses for a missing resource,
		// even where Twitter would report bad authentication.
		byte[] body = (answer == null ? "{\"errors\":[{\"code\":34}]}" : answer.toString()).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(answer != null ? 200 : authorization == null ? 401 : 404, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Back to the data files' forum, with no one logged in. */
	public void resetForum() throws IOException {
		sessions.clear();
		forum.reset();
	}

	private void handleForum(HttpExchange exchange) throws IOException {
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		String session = cookie != null && cookie.startsWith("session=") ? cookie.substring(8) : UUID.randomUUID().toString();
		String userId = sessions.get(session);
		ForumApi.User user = userId == null ? null : forum.findUser(null, userId);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		XmlRpcStreamServer rpc = new XmlRpcStreamServer() {
		};
		rpc.setHandlerMapping(method -> request -> {
			Object[] params = new Object[request.getParameterCount()];
			for (int i = 0; i < params.length; i++) {
				params[i] = request.getParameter(i);
			}
			return forum.call(method, params, user, sessions, session);
		});
		try {
			rpc.execute(new XmlRpcHttpRequestConfigImpl(), new ServerStreamConnection() {
				@Override
				public InputStream newInputStream() {
					return exchange.getRequestBody();
				}

				@Override
				public OutputStream newOutputStream() {
					return body;
				}

				@Override
				public void close() {
				}
			});
		} catch (XmlRpcException ex) {
			throw new IOException(ex);
		}
		exchange.getResponseHeaders().set("Content-Type", "text/xml");
		exchange.getResponseHeaders().set("Set-Cookie", "session=" + session + "; Path=/");
		exchange.sendResponseHeaders(200, body.size());
		try (OutputStream out = exchange.getResponseBody()) {
			body.writeTo(out);
		}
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
