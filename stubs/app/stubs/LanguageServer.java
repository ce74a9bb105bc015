package app.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the guide's web site, which can't be reached from here: an HTTP server on 127.0.0.1
 * that serves language files under /ratio/. A file is its head (the track index and the tracks)
 * padded with zeros to the exact size the app checks.
 */
public final class LanguageServer {
	private final HttpServer server;
	private final Map<String, byte[]> heads = new HashMap<>();
	private final Map<String, Integer> sizes = new HashMap<>();

	public LanguageServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ratio/", exchange -> {
			String name = exchange.getRequestURI().getPath().substring("/ratio/".length());
			byte[] head = heads.get(name);
			if (head == null) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			int size = sizes.get(name);
			exchange.sendResponseHeaders(200, size);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(head);
				byte[] zeros = new byte[65536];
				for (int left = size - head.length; left > 0; left -= zeros.length)
					out.write(zeros, 0, Math.min(left, zeros.length));
			} catch (IOException cancelled) {
				// the app stopped reading
			}
		});
		server.start();
	}

	public void serve(String name, byte[] head, int size) {
		heads.put(name, head);
		sizes.put(name, size);
	}

	/** The base URL for MapRenderer2.ratioBaseUrl. */
	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/ratio/";
	}

	public void stop() {
		server.stop(0);
	}
}
