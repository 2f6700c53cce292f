/*
 * Part of the replacement backend (see StubServer): a small replacement for the place-search service
 * that gps.PlacesApi asks at the app's places_server setting (http://localhost:9080/places), which can't
 * be had. It searches the place list shipped in data/places.json ({name, address, lat, lng}); both paths
 * answer a JSON array of such places, as PlacesApi's top describes:
 *   /places/search?query=<words>[&lat=&lng=]  the places whose name or address holds every word, nearest
 *                                             first when a position is given
 *   /places/address?lat=&lng=                 the address of the nearest place, then each coarser part
 *                                             of it ("110 Sejong-daero, Jung-gu, Seoul", "Jung-gu, Seoul",
 *                                             "Seoul"); none when no place is near
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacesRequests {

	/** At most this many places a search. */
	private static final int SEARCH_COUNT = 20;
	/** The address of a point is that of a place at most this far from it. */
	private static final double ADDRESS_METERS = 2000;

	static void register(StubServer server) {
		server.registerPath("/places/search", exchange -> answer(exchange, () -> search(server.store, query(exchange))));
		server.registerPath("/places/address", exchange -> answer(exchange, () -> address(server.store, query(exchange))));
	}

	static JSONArray search(Store store, Map<String, String> query) throws JSONException, IOException {
		String[] words = query.getOrDefault("query", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
		List<JSONObject> found = new ArrayList<JSONObject>();
		JSONArray places = places(store);
		for (int i = 0; i < places.length() && !words[0].isEmpty(); i++) {
			JSONObject place = places.getJSONObject(i);
			String text = (place.getString("name") + " " + place.getString("address")).toLowerCase(Locale.ROOT);
			boolean all = true;
			for (String word : words)
				all &= text.contains(word);
			if (all)
				found.add(place);
		}
		if (query.containsKey("lat") && query.containsKey("lng")) {
			double lat = Double.parseDouble(query.get("lat")), lng = Double.parseDouble(query.get("lng"));
			found.sort(Comparator.comparingDouble(place -> meters(lat, lng, place.optDouble("lat"), place.optDouble("lng"))));
		}
		return new JSONArray(found.subList(0, Math.min(found.size(), SEARCH_COUNT)));
	}

	static JSONArray address(Store store, Map<String, String> query) throws JSONException, IOException {
		double lat = Double.parseDouble(query.get("lat")), lng = Double.parseDouble(query.get("lng"));
		JSONObject nearest = null;
		double distance = ADDRESS_METERS;
		JSONArray places = places(store);
		for (int i = 0; i < places.length(); i++) {
			JSONObject place = places.getJSONObject(i);
			double meters = meters(lat, lng, place.getDouble("lat"), place.getDouble("lng"));
			if (meters <= distance) {
				nearest = place;
				distance = meters;
			}
		}
		JSONArray addresses = new JSONArray();
		for (String address = nearest == null ? "" : nearest.getString("address"); !address.isEmpty();) {
			int comma = address.indexOf(',');
			addresses.put(new JSONObject().put("name", addresses.length() == 0 ? nearest.getString("name") : (comma < 0 ? address : address.substring(0, comma)))
					.put("address", address).put("lat", nearest.getDouble("lat")).put("lng", nearest.getDouble("lng")));
			address = comma < 0 ? "" : address.substring(comma + 1).trim();
		}
		return addresses;
	}

	/** Meters between two points given in degrees (on a sphere of the earth's mean radius). */
	public static double meters(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	private static JSONArray places(Store store) throws IOException, JSONException {
		return new JSONArray(new String(Files.readAllBytes(new File(store.data, "places.json").toPath()), StandardCharsets.UTF_8));
	}

	static Map<String, String> query(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0)
				query.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
		}
		return query;
	}

	private interface Answer {
		JSONArray get() throws Exception;
	}

	/** 200 with the places, or 400 when the query could not be read (a missing or wrong position). */
	private static void answer(HttpExchange exchange, Answer answer) throws IOException {
		int status = 200;
		byte[] body;
		try {
			body = answer.get().toString().getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			status = 400;
			body = new byte[0];
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
