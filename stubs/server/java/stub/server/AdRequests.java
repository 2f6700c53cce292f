/*
 * Part of the replacement backend (see StubServer): a plain stand-in for the ad network's server, which
 * can't be had, at the app's ad_server setting (http://localhost:9080/). The ad SDK (remonsdk AdView and
 * AdInterstitial) asks it for an ad, GET /network/network_ad_xml.rc?&pkgname=…&cid=…&…, and reads the
 * XML reply as its SaxParserHandler does: <ad><item><resultcode>…</resultcode>…</item></ad>, no space
 * between tags. An ad's image is one of the served files (data/files/ad).
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store.ads (data/ads.json): "clients" [{cid, pkgname, size}] the app's ad places, "ads" [{size, image,
 * link}] the ads booked. A place gets, of the ads of its size, the one served least so far ("served").
 */
public class AdRequests {

	/** resultcode: an ad; no ad now; an unknown client id; the client id of another package. */
	public static final String AD = "200", NO_AD = "0", INVALID_CLIENT_ID = "1", INVALID_PACKAGE = "2";

	static void register(StubServer server) {
		server.registerPath("/network/network_ad_xml.rc", exchange -> ad(server.store, exchange));
	}

	static void ad(Store store, HttpExchange exchange) throws IOException {
		Map<String, String> query = PlacesRequests.query(exchange);
		StringBuilder xml = new StringBuilder("<ad><item>");
		try {
			synchronized (store) {
				JSONObject client = null, ad = null;
				JSONArray clients = store.ads.getJSONArray("clients"), ads = store.ads.getJSONArray("ads");
				for (int i = 0; i < clients.length(); i++)
					client = clients.getJSONObject(i).getString("cid").equals(query.get("cid")) ? clients.getJSONObject(i) : client;
				for (int i = 0; client != null && i < ads.length(); i++) {
					JSONObject next = ads.getJSONObject(i);
					if (next.getString("size").equals(client.getString("size")) && (ad == null || next.optInt("served") < ad.optInt("served")))
						ad = next;
				}
				if (client == null) {
					xml.append(element("resultcode", INVALID_CLIENT_ID)).append(element("reason", "unknown client id"));
				} else if (!client.getString("pkgname").equals(query.get("pkgname"))) {
					xml.append(element("resultcode", INVALID_PACKAGE)).append(element("reason", "client id of another package"));
				} else if (ad == null) {
					xml.append(element("resultcode", NO_AD)).append(element("reason", "no ad"));
				} else {
					ad.put("served", ad.optInt("served") + 1);
					xml.append(element("resultcode", AD)).append(element("bimg", "http://" + StubServer.HOST + ":" + StubServer.HTTP_PORT + "/" + ad.getString("image")))
							.append(element("size", ad.getString("size"))).append(element("link", ad.getString("link")));
				}
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		byte[] body = xml.append("</item></ad>").toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String element(String name, String text) {
		return "<" + name + ">" + text.replace("&", "&amp;").replace("<", "&lt;") + "</" + name + ">";
	}
}
