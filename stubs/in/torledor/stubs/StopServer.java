package in.torledor.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * Stand-in for the app's stop server, which can't be had here: answers savestoplatlon.php on the
 * paths the app names, writes each request's parameters as one line to the file it is given and
 * answers OK; anything else gets 404. The app reaches it through the http.proxyHost and
 * http.proxyPort settings. Run: java stubs/in/torledor/stubs/StopServer.java PORT FILE
 */
public class StopServer {
	static final String[] KEYS = { "b", "lat", "lon", "a", "s", "sn", "d", "m" };

	public static HttpServer start(int port, Path file) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			int status = 404;
			String body = "Not found";
			if (path.equals("/torledor/svr/savestoplatlon.php") || path.equals("/svr/savestoplatlon.php")) {
				StringBuilder line = new StringBuilder();
				String query = exchange.getRequestURI().getRawQuery();
				for (String key : KEYS) {
					String value = "";
					for (String pair : query == null ? new String[0] : query.split("&")) {
						if (pair.startsWith(key + "="))
							value = URLDecoder.decode(pair.substring(key.length() + 1), StandardCharsets.UTF_8);
					}
					line.append(line.length() > 0 ? " " : "").append(key).append('=').append(value);
				}
				synchronized (StopServer.class) {
					Files.writeString(file, line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
				}
				status = 200;
				body = "OK";
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), Paths.get(args[1]));
		System.out.println("Stop server on 127.0.0.1:" + args[0] + ", writing to " + args[1]);
	}
}
