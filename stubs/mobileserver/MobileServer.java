// Stand-in for the company's mobile server, for local runs and tests; not the real server.
package mobileserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Listens on 127.0.0.1 only. Paths under /files/ serve the named file from filesDir (404 when
 * missing); every other GET or POST answers 200 with a small page naming the path. The request
 * URI (path and raw query as received) of push-bind, location-registration and audio requests
 * is recorded.
 */
public class MobileServer {

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final File filesDir;
	private final List<String> recorded = new ArrayList<String>();

	public MobileServer(int port, File filesDir) throws IOException {
		this.filesDir = filesDir;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(executor);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public String url() {
		return "http://127.0.0.1:" + port();
	}

	/** A copy of the recorded request URIs, oldest first. */
	public List<String> recorded() {
		synchronized (recorded) {
			return new ArrayList<String>(recorded);
		}
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			URI uri = exchange.getRequestURI();
			String path = uri.getRawPath();
			String query = uri.getRawQuery();
			if (path.contains("mobileAction!pushBind") || path.contains("mobileAction!locationReg")
					|| (query != null && query.contains("audio="))) {
				synchronized (recorded) {
					recorded.add(uri.toString());
				}
			}
			try (InputStream in = exchange.getRequestBody()) {
				in.readAllBytes();
			}
			byte[] body;
			int status = 200;
			if (path.startsWith("/files/")) {
				File file = new File(filesDir, uri.getPath().substring("/files/".length()));
				boolean inside = file.getCanonicalPath().startsWith(filesDir.getCanonicalPath() + File.separator);
				if (inside && file.isFile()) {
					body = Files.readAllBytes(file.toPath());
					exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
				} else {
					body = new byte[0];
					status = 404;
				}
			} else {
				body = ("<html><body>" + escape(uri.getPath()) + "</body></html>").getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
			}
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			if (body.length > 0) {
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
		} finally {
			exchange.close();
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		File dir = new File(args.length > 1 ? args[1] : ".");
		MobileServer server = new MobileServer(port, dir);
		System.out.println(server.url());
	}
}
