// Stand-in for the game's score server, which can't be had here: a plain HTTP server on a port of
// this machine that hands out submission tokens and prints the score fields that reach it. The
// game reaches it as an HTTP proxy (-Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT).
// Start: java stubs/ScoreServer.java PORT
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ScoreServer {
	static final Map<String, String> FIELDS = new HashMap<>();
	static {
		FIELDS.put("n", "nick");
		FIELDS.put("s", "score");
		FIELDS.put("l", "rooms");
		FIELDS.put("r", "registration");
		FIELDS.put("u", "message");
		FIELDS.put("y", "phone");
	}

	static final Set<String> tokens = new HashSet<>();
	static final Random random = new Random();

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
		server.createContext("/", ScoreServer::handle);
		server.start();
		System.out.println("score server on port " + args[0]);
	}

	static void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		String game = query.get("c"), token = query.get("i"), reply = "";
		if (token != null && tokens.contains(token)) {
			reply = "OK";
			for (Map.Entry<String, String> field : FIELDS.entrySet()) {
				if (query.containsKey(field.getKey())) {
					System.out.println("game " + game + ": " + field.getValue() + " = " + query.get(field.getKey()));
				}
			}
		} else if (token == null && game != null && query.containsKey("g") && query.containsKey("x")) {
			reply = String.valueOf(100000 + random.nextInt(900000));
			tokens.add(reply);
			System.out.println("game " + game + " (" + query.get("g") + "): token " + reply);
		}
		byte[] body = reply.getBytes("ISO-8859-1");
		exchange.getResponseHeaders().set("Content-Type", "text/plain");
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static Map<String, String> parse(String query) {
		Map<String, String> values = new HashMap<>();
		if (query == null) return values;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq < 0) continue;
			try {
				values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "ISO-8859-1"));
			} catch (IllegalArgumentException | IOException e) {
				values.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		return values;
	}
}
