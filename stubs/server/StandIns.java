/*
 * Stand-ins for two outside services that can't be had here, in one small HTTP server:
 * - the coffee company's news feed (coffee-feed.example, reached through the JVM's http.proxyHost
 *   and http.proxyPort settings): /RSSRetrieve.aspx answers with the RSS file named at start, or
 *   an error while that file is missing;
 * - Twitter's sign-in and posting service, as twitter4j 4.0.7 calls it (its twitter4j.* settings
 *   point here): request token, login page, access token, the signed-in user, and posting a status,
 *   kept in memory, with error 187 for a status the same user already posted.
 * Not Twitter's code. Run: java stubs/server/StandIns.java PORT [FEED_FILE]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves every endpoint from one HttpServer and keeps all state in static fields guarded by the
 * class lock. A request token gets a random verifier, which the authenticate page puts into its
 * callback link. The access_token endpoint removes that pair, so each verifier works once, and
 * issues a token prefixed with the user id, which is all that userOf checks later.
 */
public class StandIns {
	static final long USER_ID = 1001;
	static final String SCREEN_NAME = "coffee_fan";
	static final Map<String, String> verifierByRequestToken = new HashMap<>();
	static final Map<String, Set<String>> statusesByUser = new HashMap<>();
	static long nextStatusId = 1;

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		Path feed = Path.of(args.length > 1 ? args[1] : "stubs/server/feed.xml");
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", ex -> send(ex, 200, "text/plain", "stand-ins"));
		server.createContext("/RSSRetrieve.aspx", ex -> {
			log(ex);
			if (Files.isRegularFile(feed))
				send(ex, 200, "application/rss+xml", Files.readString(feed));
			else
				send(ex, 404, "text/plain", "feed file missing: " + feed);
		});
		server.createContext("/oauth/request_token", ex -> {
			log(ex);
			String token = "rt" + UUID.randomUUID().toString().replace("-", "");
			synchronized (StandIns.class) {
				verifierByRequestToken.put(token, "v" + UUID.randomUUID().toString().replace("-", ""));
			}
			send(ex, 200, "application/x-www-form-urlencoded",
					"oauth_token=" + token + "&oauth_token_secret=s" + token + "&oauth_callback_confirmed=true");
		});
		server.createContext("/oauth/authenticate", ex -> {
			log(ex);
			String token = query(ex.getRequestURI().getRawQuery()).get("oauth_token");
			String verifier;
			synchronized (StandIns.class) {
				verifier = verifierByRequestToken.get(token);
			}
			if (verifier == null) {
				send(ex, 401, "text/plain", "unknown request token");
				return;
			}
			String link = "callback://twitter_login?oauth_token=" + token + "&oauth_verifier=" + verifier;
			send(ex, 200, "text/html", "<html><body><p>Sign in as @" + SCREEN_NAME + "</p><a id=\"allow\" href=\""
					+ link + "\">Authorize app</a></body></html>");
		});
		server.createContext("/oauth/access_token", ex -> {
			log(ex);
			String token = oauthToken(ex);
			String verifier = query(body(ex)).get("oauth_verifier");
			synchronized (StandIns.class) {
				if (verifier == null || !verifier.equals(verifierByRequestToken.remove(token))) {
					send(ex, 401, "text/plain", "invalid verifier");
					return;
				}
			}
			String access = USER_ID + "-" + UUID.randomUUID().toString().replace("-", "");
			send(ex, 200, "application/x-www-form-urlencoded", "oauth_token=" + access + "&oauth_token_secret=s" + access
					+ "&user_id=" + USER_ID + "&screen_name=" + SCREEN_NAME);
		});
		server.createContext("/1.1/account/verify_credentials.json", ex -> {
			log(ex);
			if (userOf(ex) == null)
				error(ex, 401, 89, "Invalid or expired token.");
			else
				send(ex, 200, "application/json", userJson());
		});
		server.createContext("/1.1/users/show.json", ex -> {
			log(ex);
			if (!SCREEN_NAME.equals(query(ex.getRequestURI().getRawQuery()).get("screen_name")))
				error(ex, 404, 50, "User not found.");
			else
				send(ex, 200, "application/json", userJson());
		});
		server.createContext("/1.1/statuses/update.json", ex -> {
			log(ex);
			String user = userOf(ex);
			String status = query(body(ex)).get("status");
			if (user == null) {
				error(ex, 401, 89, "Invalid or expired token.");
				return;
			}
			long id;
			synchronized (StandIns.class) {
				if (!statusesByUser.computeIfAbsent(user, k -> new HashSet<>()).add(status)) {
					error(ex, 403, 187, "Status is a duplicate.");
					return;
				}
				id = nextStatusId++;
			}
			System.out.println("tweet by " + user + ": " + status);
			send(ex, 200, "application/json", "{\"id\":" + id + ",\"id_str\":\"" + id + "\",\"text\":\""
					+ status.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
					+ "\",\"created_at\":\"Wed Dec 16 12:00:00 +0000 2026\",\"user\":" + userJson() + "}");
		});
		server.start();
		System.out.println("stand-ins on port " + port + ", feed " + feed);
	}

	/** The user id that prefixes the access token in the request's OAuth header. */
	static String userOf(HttpExchange ex) {
		String token = oauthToken(ex);
		// Twitter checks each request's OAuth signature; this stub does not. Any Authorization
		// token that starts with the user id and a dash passes, even one the stub never issued.
		return token != null && token.startsWith(USER_ID + "-") ? String.valueOf(USER_ID) : null;
	}

	static String oauthToken(HttpExchange ex) {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		Matcher m = Pattern.compile("oauth_token=\"([^\"]*)\"").matcher(auth == null ? "" : auth);
		return m.find() ? URLDecoder.decode(m.group(1), StandardCharsets.UTF_8) : null;
	}

	static String userJson() {
		return "{\"id\":" + USER_ID + ",\"id_str\":\"" + USER_ID + "\",\"name\":\"Coffee Fan\",\"screen_name\":\""
				+ SCREEN_NAME + "\",\"created_at\":\"Wed Dec 16 12:00:00 +0000 2026\"}";
	}

	static String body(HttpExchange ex) throws IOException {
		return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	static Map<String, String> query(String s) {
		Map<String, String> map = new HashMap<>();
		if (s != null)
			for (String pair : s.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0)
					map.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		return map;
	}

	static void log(HttpExchange ex) {
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
	}

	static void error(HttpExchange ex, int status, int code, String message) throws IOException {
		send(ex, status, "application/json", "{\"errors\":[{\"code\":" + code + ",\"message\":\"" + message + "\"}]}");
	}

	static void send(HttpExchange ex, int status, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
