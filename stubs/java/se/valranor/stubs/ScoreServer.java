package se.valranor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;

import se.valranor.config.PinballConfig;

/**
 * Stand-in for the game's score server, which can't be had here: a small HTTP server on a port of
 * 127.0.0.1 chosen at start, keeping toplists in memory per game and list, best score first. It
 * answers the toplist and submit requests that ScoreSubmitter sends, checking their signature
 * with the key PinballConfig.nenaSigKey held when it started. A request with a wrong signature or
 * a missing field gets {@code <invalid/>}; any other path gets 404.
 */
public class ScoreServer {
	public static final String TOPLIST_PATH = "/pinball/toplist";
	public static final String SUBMIT_PATH = "/pinball/submit";
	private static final int SIZE = 10;
	private static final String SIGNATURE_FIELD = "&signature=";

	private static class Entry {
		final String name;
		final long score;
		final int identifier;

		Entry(String name, long score, int identifier) {
			this.name = name;
			this.score = score;
			this.identifier = identifier;
		}
	}

	private final HttpServer server;
	private final Key key = PinballConfig.nenaSigKey;
	private final Map<String, List<Entry>> lists = new HashMap<>();
	private int lastIdentifier;

	public ScoreServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public URI uri(String path) {
		return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + path);
	}

	/**
	 * Points the game's toplist and submit settings at this server.
	 */
	public void use() {
		PinballConfig.nena_toplist_uri = uri(TOPLIST_PATH);
		PinballConfig.nena_submit_uri = uri(SUBMIT_PATH);
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * Stores an entry as a submit does, and returns its new identifier.
	 */
	public synchronized int add(String game, String list, String name, long score) {
		List<Entry> entries = lists.computeIfAbsent(game + "/" + list, k -> new ArrayList<>());
		int at = 0;
		while (at < entries.size() && entries.get(at).score >= score) {
			++at;
		}
		entries.add(at, new Entry(name, score, ++lastIdentifier));
		return lastIdentifier;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String reply;
		if (path.equals(TOPLIST_PATH)) {
			Map<String, String> fields = signedFields(body, "format", "game", "list");
			reply = fields == null ? "<invalid/>" : toplist(fields.get("game"), fields.get("list"));
		} else if (path.equals(SUBMIT_PATH)) {
			Map<String, String> fields = signedFields(body, "score", "name", "game", "client");
			reply = fields == null ? "<invalid/>" : submit(fields);
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + reply)
				.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String submit(Map<String, String> fields) {
		long score;
		try {
			score = Long.parseLong(fields.get("score"));
		} catch (NumberFormatException e) {
			return "<invalid/>";
		}
		int identifier = add(fields.get("game"), fields.get("client"), fields.get("name"), score);
		return "<submitted identifier=\"" + identifier + "\"/>";
	}

	private synchronized String toplist(String game, String list) {
		StringBuilder xml = new StringBuilder("<toplist size=\"" + SIZE + "\">");
		List<Entry> entries = lists.getOrDefault(game + "/" + list, new ArrayList<>());
		for (Entry e : entries.subList(0, Math.min(SIZE, entries.size()))) {
			xml.append("<entry name=\"").append(escape(e.name)).append("\" score=\"").append(e.score)
					.append("\" identifier=\"").append(e.identifier).append("\"/>");
		}
		return xml.append("</toplist>").toString();
	}

	/**
	 * The form's fields when its signature matches and it has every field named; otherwise null.
	 */
	private Map<String, String> signedFields(String body, String... required) {
		int at = body.lastIndexOf(SIGNATURE_FIELD);
		if (at < 0 || !body.substring(at + SIGNATURE_FIELD.length()).equals(hmac(body.substring(0, at)))) {
			return null;
		}
		Map<String, String> fields = new HashMap<>();
		for (String pair : body.substring(0, at).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(pair.substring(0, eq),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		for (String name : required) {
			if (!fields.containsKey(name)) {
				return null;
			}
		}
		return fields;
	}

	private String hmac(String text) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(key);
			StringBuilder hex = new StringBuilder();
			for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;");
	}
}
