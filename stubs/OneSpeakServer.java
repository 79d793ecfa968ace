// A stand-in for the OneSpeak server, which can't be had here: it serves the paths that the SDK's
// Access classes build, checks the request keys as FormatUtils makes them, keeps the devices and
// the requests it took in memory and prints one line for each request.
// Run: java stubs/OneSpeakServer.java <port> <spots file> <accountID> <key>
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class OneSpeakServer {
	/** One request that the server took, with the status it answered. */
	public record Request(String method, String path, Map<String, String> params, int status) {
	}

	/** Every request taken, in order. */
	public final List<Request> requests = new CopyOnWriteArrayList<Request>();
	/** Registered device ids with the custom data they registered with. */
	public final Map<String, Map<String, String>> devices = new ConcurrentHashMap<String, Map<String, String>>();

	private final HttpServer server;
	private final String accountId;
	private final String key;
	/** Version of the spot list: the spot file's first line that is no comment */
	private final String version;
	/** Spots as id,type,latitude,longitude,bssid,radius,repeat */
	private final List<String> spots = new ArrayList<String>();

	public OneSpeakServer(int port, Path spotsFile, String accountId, String key) throws IOException {
		this.accountId = accountId;
		this.key = key;
		String spotVersion = null;
		for (String line : Files.readAllLines(spotsFile, StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			}
			if (spotVersion == null) {
				spotVersion = line.trim();
			} else {
				spots.add(line.trim());
			}
		}
		version = spotVersion;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		String form = "GET".equals(method) ? exchange.getRequestURI().getRawQuery()
				: new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> params = parseForm(form);
		String deviceId = params.get("device_id");

		int status = 200;
		String body = "OK";
		if (params.containsKey("key") && !params.get("key").equals(expectedKey(params))) {
			status = 403;
		} else if (path.equals("/api/device/register")) {
			if (params.get("device_id_old") != null) {
				devices.remove(params.get("device_id_old"));
			}
			devices.put(deviceId, params);
		} else if (!devices.containsKey(deviceId == null ? "" : deviceId)) {
			status = 403;
		} else if (path.equals("/api/spot/list")) {
			body = spotList(params.get("date"));
		} else if (!List.of("/api/device/response_log", "/api/spot/user", "/api/user/track")
				.contains(path)) {
			status = 404;
		}
		if (status != 200) {
			body = "NG";
		}
		requests.add(new Request(method, path, params, status));
		System.out.println("[OneSpeakServer] " + method + " " + path + " " + status + " " + params);

		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The spot changes since the client's version, in the lines that applySpotChanges reads */
	private String spotList(String clientVersion) {
		StringBuilder sb = new StringBuilder("UPDATE," + version + "\n");
		if (version.equals(clientVersion)) {
			return sb.toString();
		}
		for (String spot : spots) {
			if (clientVersion != null && clientVersion.length() > 0) {
				sb.append("d,").append(spot).append('\n');
			}
			sb.append("a,").append(spot).append('\n');
		}
		return sb.toString();
	}

	/** MD5 hex of the date's day, the device id, the date's time, the account id and the key */
	private String expectedKey(Map<String, String> params) {
		String[] date = String.valueOf(params.get("date")).split(" ", 2);
		if (date.length < 2) {
			return null;
		}
		String source = date[0] + params.get("device_id") + date[1] + accountId + key;
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			return HexFormat.of().formatHex(md5.digest(source.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> parseForm(String form) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (form == null || form.isEmpty()) {
			return params;
		}
		for (String pair : form.split("&")) {
			String[] nameValue = pair.split("=", 2);
			params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
					nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
		}
		return params;
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 4) {
			System.err.println("usage: java stubs/OneSpeakServer.java <port> <spots file> <accountID> <key>");
			System.exit(2);
		}
		new OneSpeakServer(Integer.parseInt(args[0]), Path.of(args[1]), args[2], args[3]);
		System.out.println("[OneSpeakServer] listening on http://127.0.0.1:" + args[0]);
	}
}
