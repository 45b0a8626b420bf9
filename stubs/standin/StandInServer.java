// Stand-in server on 127.0.0.1:8642 (JDK HTTP server) for the services this project can't reach:
// - /acme: a working replacement of the ACME backend. It checks each request's authorization
//   code against the key pair in the app's settings file and keeps subscribers, passwords and
//   transactions in memory.
// - /globe: a plain stand-in of Globe Labs' sign-in page, access-token and charge endpoints.
// - /smart: a plain stand-in of SMART's sign-in page, token (code and refresh grants) and charge
//   endpoints.
// Charges answer unpaid unless a test's own call to setPaid(true) made them paid.
package standin;

import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {

	public static final int PORT = 8642;
	public static final String BASE = "http://127.0.0.1:" + PORT;
	private static final String TAG = "StandInServer";
	private static final String SETTINGS = "src/main/assets/agi_purchase_data.json";

	private static StandInServer instance;

	private final Map<String, String> keyPairs = new HashMap<String, String>();
	private final Map<String, Map<String, String>> subscribers = new HashMap<String, Map<String, String>>();
	private final List<Map<String, String>> transactions = new ArrayList<Map<String, String>>();
	private final Map<String, String> codes = new HashMap<String, String>();
	private final Map<String, String> tokens = new HashMap<String, String>();
	private final Map<String, String> refreshTokens = new HashMap<String, String>();
	private boolean paid = false;

	/** The number that signs in on the Globe and the SMART sign-in pages. */
	public String globeNumber = "9171234567";
	public String smartNumber = "639181234567";

	public static synchronized StandInServer start() throws IOException, JSONException {
		if (instance == null) {
			StandInServer server = new StandInServer();
			JSONObject settings = new JSONObject(new String(Files.readAllBytes(Paths.get(SETTINGS)), StandardCharsets.UTF_8));
			JSONObject appps = settings.getJSONObject("appps_settings");
			server.keyPairs.put(appps.getString("public_key"), appps.getString("private_key"));
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
			http.createContext("/", server.new Handler());
			http.start();
			instance = server;
		}
		return instance;
	}

	/** Forgets every subscriber, transaction, code and token, and makes charges unpaid again. */
	public synchronized void reset() {
		subscribers.clear();
		transactions.clear();
		codes.clear();
		tokens.clear();
		refreshTokens.clear();
		paid = false;
	}

	/** Test hook: whether the next charges are paid. Nothing in the app calls it. */
	public synchronized void setPaid(boolean isPaid) {
		paid = isPaid;
	}

	public synchronized List<Map<String, String>> transactions() {
		return new ArrayList<Map<String, String>>(transactions);
	}

	public synchronized Map<String, String> subscriber(String game, String number) {
		return subscribers.get(game + "/" + number);
	}

	private class Handler implements HttpHandler {
		public void handle(HttpExchange exchange) throws IOException {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> form = parse(exchange.getRequestURI().getRawQuery());
			form.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			Log.d(TAG, exchange.getRequestMethod() + " " + path + " " + form.keySet());
			try {
				synchronized (StandInServer.this) {
					// Redirects at once with a code for globeNumber, with no page shown; Globe
					// Labs' sign-in instead has the subscriber enter a number and confirm it.
					if (path.equals("/globe/signin")) {
						redirect(exchange, BASE + "/globe/redirect?code=" + newCode(globeNumber));
					} else if (path.equals("/smart/authorize")) {
						// Likewise signs in smartNumber at once, with no sign-in page shown to the
						// subscriber.
						redirect(exchange, form.get("redirect_uri") + "?code=" + newCode(smartNumber) + "&state=" + form.get("state"));
					} else {
						String answer;
						if (path.startsWith("/acme/")) answer = acme(exchange, form);
						else if (path.equals("/globe/oauth/access_token")) answer = globeToken(form);
						else if (path.equals("/globe/payment/v1/transactions/amount")) answer = globeCharge(form);
						else if (path.equals("/smart/token")) answer = smartToken(form);
						else if (path.equals("/smart/payment")) answer = smartCharge(exchange, form);
						else answer = new JSONObject().put("error", "Not found: " + path).toString();
						send(exchange, 200, answer);
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "failed on " + path, e);
				send(exchange, 500, "{\"error\":\"" + e + "\"}");
			}
		}
	}

	// ACME backend

	private String acme(HttpExchange exchange, Map<String, String> form) throws Exception {
		String publicKey = header(exchange, "publickey");
		String number = header(exchange, "subscribernumber");
		String game = header(exchange, "game");
		String privateKey = keyPairs.get(publicKey);
		if (privateKey == null || !sign(publicKey + "\n" + number + "\n" + header(exchange, "timestamp"), privateKey)
				.equals(header(exchange, "authorization"))) {
			return results("unauthorized");
		}
		String action = header(exchange, "action");
		String key = game + "/" + number;
		Map<String, String> subscriber = subscribers.get(key);
		if (action.equals("checksubscriber")) {
			return results(String.valueOf(subscriber != null));
		} else if (action.equals("insertsubscriber") || action.equals("updatesubscriber") && subscriber != null) {
			Map<String, String> record = new HashMap<String, String>(form);
			record.put("subscribernumber", number);
			record.put("game", game);
			record.put("password", header(exchange, "password"));
			subscribers.put(key, record);
			return results("true");
		} else if (action.equals("checkpassword")) {
			return results(String.valueOf(subscriber != null && subscriber.get("password").equals(header(exchange, "password"))));
		} else if (action.equals("getsubscriber")) {
			if (subscriber == null) return results("false");
			JSONObject record = new JSONObject(subscriber);
			record.remove("password");
			return new JSONObject().put("results", record).toString();
		} else if (action.equals("inserttransaction")) {
			Map<String, String> transaction = new HashMap<String, String>(form);
			transaction.put("subscribernumber", number);
			transaction.put("game", game);
			transactions.add(transaction);
			return results("true");
		}
		return results("false");
	}

	private static String results(String value) throws JSONException {
		return new JSONObject().put("results", value).toString();
	}

	private static String sign(String data, String key) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
	}

	// Globe Labs

	private String globeToken(Map<String, String> form) throws JSONException {
		// Only the one-time code is checked here; the app_id and app_secret that Globe Labs
		// requires with it are ignored.
		String number = codes.remove(form.get("code"));
		if (number == null) return new JSONObject().put("error", "Invalid code").toString();
		String token = newToken(number);
		return new JSONObject().put("access_token", token).put("subscriber_number", number).toString();
	}

	private String globeCharge(Map<String, String> form) throws JSONException {
		String number = tokens.get(form.get("access_token"));
		if (number == null || !number.equals(form.get("endUserId"))) return new JSONObject().put("error", "Invalid access_token").toString();
		if (!paid) return new JSONObject().put("error", "Charging failed: not enough balance").toString();
		JSONObject charging = new JSONObject().put("description", form.get("description")).put("currency", "PHP").put("amount", form.get("amount"));
		JSONObject amount = new JSONObject().put("totalAmountCharged", form.get("amount")).put("chargingInformation", charging);
		return new JSONObject().put("amountTransaction", new JSONObject().put("endUserId", number).put("paymentAmount", amount)
				.put("referenceCode", form.get("referenceCode")).put("serverReferenceCode", UUID.randomUUID().toString())
				.put("transactionOperationStatus", "Charged")).toString();
	}

	// SMART

	private String smartToken(Map<String, String> form) throws JSONException {
		String grant = form.get("grant_type");
		String number = null;
		String refresh = form.get("refresh_token");
		if ("authorization_code".equals(grant)) {
			number = codes.remove(form.get("code"));
			refresh = UUID.randomUUID().toString();
			if (number != null) refreshTokens.put(refresh, number);
		} else if ("refresh_token".equals(grant)) {
			number = refreshTokens.get(refresh);
		}
		if (number == null) {
			return new JSONObject().put("error", "invalid_grant").put("error_description", "Unknown " + grant).toString();
		}
		// The expires_in values are only reported: tokens and refresh tokens here stay valid until
		// reset() clears them, rather than lapsing.
		return new JSONObject().put("access_token", newToken(number)).put("token_type", "Bearer").put("expires_in", "3600")
				.put("username", number).put("client_id", form.get("client_id")).put("refresh_token", refresh)
				.put("refresh_token_expires_in", "86400").toString();
	}

	private String smartCharge(HttpExchange exchange, Map<String, String> form) throws JSONException {
		String bearer = header(exchange, "Authorization");
		String number = bearer == null ? null : tokens.get(bearer.replace("Bearer ", ""));
		if (number == null) {
			return new JSONObject().put("transaction-id", UUID.randomUUID().toString()).put("error", new JSONObject().put("error_code", "401")
					.put("error-message", "Unauthorized").put("error-description", "Invalid access token")).toString();
		}
		String charged = paid ? form.get("amount") : "0";
		JSONObject charging = new JSONObject().put("description", form.get("description")).put("currency", form.get("currency")).put("amount", form.get("amount"));
		JSONObject transaction = new JSONObject().put("endUserId", form.get("endUserId")).put("referenceCode", form.get("referenceCode"))
				.put("serverReferenceCode", UUID.randomUUID().toString())
				.put("transactionOperationStatus", paid ? "Charged" : "Denied")
				.put("paymentAmount", new JSONObject().put("totalAmountCharged", charged).put("chargingInformation", charging));
		if (!paid) transaction.put("responseDesc", "Not enough airtime load to pay " + form.get("amount") + " PHP");
		return new JSONObject().put("amountTransaction", transaction).toString();
	}

	// Plumbing

	private String newCode(String number) {
		String code = UUID.randomUUID().toString().replace("-", "");
		codes.put(code, number);
		return code;
	}

	private String newToken(String number) {
		String token = UUID.randomUUID().toString();
		tokens.put(token, number);
		return token;
	}

	private static String header(HttpExchange exchange, String name) {
		return exchange.getRequestHeaders().getFirst(name);
	}

	private static Map<String, String> parse(String encoded) {
		Map<String, String> map = new HashMap<String, String>();
		if (encoded == null || encoded.isEmpty()) return map;
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return map;
	}

	private static void redirect(HttpExchange exchange, String location) throws IOException {
		exchange.getResponseHeaders().set("Location", location);
		send(exchange, 302, "");
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
