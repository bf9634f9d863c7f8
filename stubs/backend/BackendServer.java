/*
 * Stand-in for the app's back end (login, image upload, trip/photo/tracking reports), for tests and
 * local runs only. It is NOT the real service: it keeps everything in a folder and checks users
 * against a plain text file (stubs/users.txt, or the path in system property "backend.users").
 *
 * Run alone:  java stubs/backend/BackendServer.java FOLDER
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public final class BackendServer {
	public static final String HOST = "127.0.0.1";
	public static final int PORT = 1234;
	public static final int REACHABILITY_PORT = 443;

	private final Path folder;
	private final Map<String, String> users;
	private HttpServer http;
	private ServerSocket reachability;

	private BackendServer(Path folder, Map<String, String> users) {
		this.folder = folder;
		this.users = users;
	}

	/** Binds 127.0.0.1:1234 (and, if possible, 127.0.0.1:443), starts serving and returns the instance. */
	public static BackendServer start(Path folder) throws IOException {
		BackendServer server = new BackendServer(folder, readUsers(Path.of(System.getProperty("backend.users", "stubs/users.txt"))));
		Files.createDirectories(folder);
		server.http = HttpServer.create(new InetSocketAddress(HOST, PORT), 0);
		server.http.createContext("/login.ashx", server::login);
		server.http.createContext("/UploadImage.ashx", server::upload);
		for (String report : new String[] {"working", "WorkingPhoto", "tracking"})
			server.http.createContext("/" + report + ".ashx", exchange -> server.report(exchange, report));
		server.http.start();
		server.openReachabilityPort();
		return server;
	}

	/** Stops at once, so that another instance can be started in the same JVM. */
	public void stop() {
		http.stop(0);
		try {
			if (reachability != null)
				reachability.close();
		} catch (IOException ignored) {
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 1) {
			System.err.println("usage: java stubs/backend/BackendServer.java FOLDER");
			System.exit(2);
		}
		start(Path.of(args[0]));
		System.out.println("Stand-in back end on http://" + HOST + ":" + PORT + "/, storing into " + Path.of(args[0]).toAbsolutePath());
		// The HTTP server's own (non-daemon) thread keeps the program running.
	}

	private static Map<String, String> readUsers(Path file) throws IOException {
		Map<String, String> users = new HashMap<>();
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			line = line.strip();
			int colon = line.indexOf(':');
			if (!line.isEmpty() && !line.startsWith("#") && colon > 0)
				users.put(line.substring(0, colon), line.substring(colon + 1));
		}
		return users;
	}

	/** Accepts and closes connections on 443: stands in for the public host the app checks is reachable. */
	private void openReachabilityPort() {
		try {
			reachability = new ServerSocket(REACHABILITY_PORT, 50, InetAddress.getByName(HOST));
		} catch (IOException e) {
			System.err.println("warning: cannot listen on " + HOST + ":" + REACHABILITY_PORT + " (" + e.getMessage() + "); reachability checks will fail");
			return;
		}
		ServerSocket socket = reachability;
		Thread thread = new Thread(() -> {
			while (!socket.isClosed()) {
				try {
					socket.accept().close();
				} catch (IOException e) {
					// closed by stop(), or a failed accept: the loop condition decides
				}
			}
		}, "backend-443");
		thread.setDaemon(true);
		thread.start();
	}

	private boolean known(String username, String password) {
		return username != null && password != null && password.equals(users.get(username));
	}

	/** True if the request carries Basic credentials of a known user; otherwise answers 401 and returns false. */
	private boolean authorized(HttpExchange exchange) throws IOException {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
			try {
				String[] credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
				if (credentials.length == 2 && known(credentials[0], credentials[1]))
					return true;
			} catch (IllegalArgumentException ignored) {
			}
		}
		exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"backend\"");
		reply(exchange, 401, "text/plain", "Unauthorized");
		return false;
	}

	private void login(HttpExchange exchange) throws IOException {
		if (!post(exchange))
			return;
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		String username = form.get("Username"), password = form.get("Password");
		if (!known(username, password)) {
			reply(exchange, 401, "text/plain", "Unauthorized");
			return;
		}
		reply(exchange, 200, "application/json", "{\"Employee\":{\"Username\":\"" + json(username) + "\",\"Password\":\"" + json(password) + "\"}}");
	}

	private void upload(HttpExchange exchange) throws IOException {
		if (!post(exchange) || !authorized(exchange))
			return;
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		int at = type.toLowerCase().indexOf("boundary=");
		byte[] body = exchange.getRequestBody().readAllBytes();
		if (!type.toLowerCase().startsWith("multipart/form-data") || at < 0) {
			reply(exchange, 400, "text/plain", "Expected multipart/form-data with a boundary");
			return;
		}
		String boundary = "--" + type.substring(at + 9).split(";")[0].trim().replace("\"", "");
		// ISO-8859-1 maps each byte to one char, so string indexes are byte indexes.
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (int start = text.indexOf(boundary); start >= 0 && !text.startsWith("--", start + boundary.length()); ) {
			int headersEnd = text.indexOf("\r\n\r\n", start);
			int next = text.indexOf("\r\n" + boundary, headersEnd + 4);
			if (headersEnd < 0 || next < 0)
				break;
			String headers = text.substring(start, headersEnd);
			String filename = parameter(headers, "filename");
			if ("upload".equals(parameter(headers, "name")) && filename != null) {
				String name = filename.substring(Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\')) + 1);
				if (name.isEmpty() || name.equals("..") || name.equals("."))
					break;
				Path file = folder.resolve("uploads").resolve(name);
				Files.createDirectories(file.getParent());
				Files.write(file, Arrays.copyOfRange(body, headersEnd + 4, next));
				reply(exchange, 200, "text/plain", "OK");
				return;
			}
			start = next + 2;
		}
		reply(exchange, 400, "text/plain", "No file part named \"upload\" with a filename");
	}

	private void report(HttpExchange exchange, String name) throws IOException {
		if (!post(exchange) || !authorized(exchange))
			return;
		byte[] body = exchange.getRequestBody().readAllBytes();
		Path dir = folder.resolve(name);
		synchronized (this) {
			Files.createDirectories(dir);
			int number = 1;
			while (Files.exists(dir.resolve(number + ".json")))
				number++;
			Files.write(dir.resolve(number + ".json"), body);
		}
		reply(exchange, 200, "text/plain", "OK");
	}

	/** The value of a Content-Disposition parameter (name="..."), or null. */
	private static String parameter(String headers, String key) {
		for (String line : headers.split("\r\n")) {
			if (!line.toLowerCase().startsWith("content-disposition:"))
				continue;
			for (String part : line.split(";")) {
				String[] kv = part.trim().split("=", 2);
				if (kv.length == 2 && kv[0].trim().equalsIgnoreCase(key))
					return new String(kv[1].trim().replace("\"", "").getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	private static boolean post(HttpExchange exchange) throws IOException {
		if ("POST".equals(exchange.getRequestMethod()))
			return true;
		exchange.getResponseHeaders().set("Allow", "POST");
		reply(exchange, 405, "text/plain", "Method Not Allowed");
		return false;
	}

	private static String json(String s) {
		StringBuilder out = new StringBuilder();
		for (char c : s.toCharArray())
			out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return out.toString();
	}

	private static void reply(HttpExchange exchange, int status, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
	}
}
