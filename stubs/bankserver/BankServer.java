/*
 * Stand-in for the bank's server, which can't be had here: a small HTTP server on this machine's
 * loopback address, at a port of its choosing, answering the endpoints that the app calls from the
 * data files in stubs/data and the request.
 */
package bankserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class BankServer {

	private final HttpServer server;

	private final Path data;

	private final List<String> requests = new CopyOnWriteArrayList<>();

	/**
	 * Starts serving the data files in the folder data.
	 */
	public BankServer(Path data) throws IOException {
		this.data = data;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String getUrl() {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
	}

	/**
	 * Each request so far, as "METHOD path?query".
	 */
	public List<String> getRequests() {
		return requests;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
		try {
			switch (exchange.getRequestURI().getPath()) {
				case "/rest/public/atm_branch/search":
					serveFile(exchange, "atm_branch.json");
					break;
				case "/rest/public/mobileapp/settings":
					serveFile(exchange, "app_settings.json");
					break;
				case "/rest/public/mobileapp/properties":
					properties(exchange);
					break;
				case "/rest/public/Login/status":
					Map<String, String> cookies = split(exchange.getRequestHeaders().getFirst("Cookie"), ";");
					boolean authenticated = cookies.containsKey("session") && !cookies.get("session").isEmpty();
					send(exchange, 200, new JSONObject().put("authenticated", authenticated).toString());
					break;
				case "/rest/secure/cheque/upload":
					upload(exchange);
					break;
				default:
					send(exchange, 404, "{\"error\": \"no such endpoint\"}");
			}
		} catch (JSONException e) {
			send(exchange, 500, JSONObject.quote(e.getMessage()));
		}
	}

	/**
	 * The file, with an ETag from its content; 304 when the request's If-None-Match matches it.
	 */
	private void serveFile(HttpExchange exchange, String file) throws IOException {
		byte[] content = Files.readAllBytes(data.resolve(file));
		String etag = "\"" + sha256(content) + "\"";
		exchange.getResponseHeaders().set("ETag", etag);
		if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
			exchange.sendResponseHeaders(304, -1);
			exchange.close();
		} else {
			send(exchange, 200, new String(content, StandardCharsets.UTF_8));
		}
	}

	/**
	 * {"keyValue": {...}}: those of the requested keys that the feature holds in properties.json.
	 */
	private void properties(HttpExchange exchange) throws IOException, JSONException {
		Map<String, String> query = split(exchange.getRequestURI().getRawQuery(), "&");
		JSONObject feature = new JSONObject(new String(Files.readAllBytes(data.resolve("properties.json")),
				StandardCharsets.UTF_8)).optJSONObject(String.valueOf(query.get("feature")));
		JSONObject keyValue = new JSONObject();
		for (String key : String.valueOf(query.get("key")).split(",")) {
			if (feature != null && feature.has(key)) {
				keyValue.put(key, feature.get(key));
			}
		}
		send(exchange, 200, new JSONObject().put("keyValue", keyValue).toString());
	}

	/**
	 * Reads the multipart body's first part and answers its name, file name, size and SHA-256.
	 */
	private void upload(HttpExchange exchange) throws IOException, JSONException {
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		byte[] body = exchange.getRequestBody().readAllBytes();
		// ISO-8859-1 keeps one char per byte, so indexes in text are indexes in body
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String delimiter = "--" + type.replaceFirst(".*boundary=", "");
		int headersStart = text.indexOf(delimiter + "\r\n");
		int dataStart = text.indexOf("\r\n\r\n", headersStart) + 4;
		int dataEnd = text.indexOf("\r\n" + delimiter, dataStart);
		Matcher disposition = Pattern.compile("name=\"([^\"]*)\"; filename=\"([^\"]*)\"").matcher(text);
		if (!type.startsWith("multipart/form-data") || headersStart < 0 || dataStart < 4 || dataEnd < 0
				|| !disposition.find(headersStart)) {
			send(exchange, 400, "{\"error\": \"not a multipart body\"}");
			return;
		}
		byte[] part = Arrays.copyOfRange(body, dataStart, dataEnd);
		JSONObject received = new JSONObject()
				.put("name", disposition.group(1))
				.put("filename", disposition.group(2))
				.put("size", part.length)
				.put("sha256", sha256(part));
		send(exchange, 200, received.toString());
	}

	private static Map<String, String> split(String pairs, String separator) {
		Map<String, String> map = new HashMap<>();
		if (pairs != null) {
			for (String pair : pairs.split(separator)) {
				String[] nameValue = pair.trim().split("=", 2);
				map.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
						nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
			}
		}
		return map;
	}

	private static String sha256(byte[] content) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(content)) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
