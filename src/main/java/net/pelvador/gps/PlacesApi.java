package net.pelvador.gps;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import net.pelvador.R;
import net.pelvador.net.SesData;
import net.pelvador.obj.TomsObject;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Place search and address lookup, the meetings behind the map's markers, and the place chosen as
 * my location.
 * <p>
 * The place service is at the string setting places_server and answers plain HTTP GET with JSON
 * (values URL-encoded as UTF-8, degrees as decimals):
 * <pre>
 * &lt;places_server&gt;/search?query=&lt;words&gt;[&amp;lat=&lt;degrees&gt;&amp;lng=&lt;degrees&gt;]
 *     the places whose name or address holds the words, nearest first when a position is given
 * &lt;places_server&gt;/address?lat=&lt;degrees&gt;&amp;lng=&lt;degrees&gt;
 *     the addresses at the point, the most precise first
 * </pre>
 * Both answer status 200 with a JSON array of places:
 * <pre>
 * [{"name": "City Hall", "address": "110 Sejong-daero, Jung-gu, Seoul", "lat": 37.5663, "lng": 126.9779}, ...]
 * </pre>
 * search and getAddress ask on their own thread and post the answer to the handler as what
 * SesData.RES_CODE_PLACE_SEARCH with obj an ArrayList&lt;LocationItem&gt;: empty when nothing was found,
 * null when the service could not be asked or answered otherwise.
 */
public class PlacesApi extends TomsObject {
	private static final int RES_CODE_PLACES = SesData.RES_CODE_PLACE_SEARCH;
	private static final int TIMEOUT = 5000;

	/** The place chosen as my location (QuickSearchMap) */
	private static LocationItem myLocation;

	private Context context;
	private String server;
	/** Where distances are measured from, and what a search is near */
	private Location location;
	private HashMap<LatLng, GFence> fences = new HashMap<LatLng, GFence>();

	public static class LocationItem {
		public String name;
		public String address;
		public Location location;
		/** Meters from the search position, 0 without one */
		public long distance;
	}

	/** Moves the camera to the place chosen as my location. */
	public static class OnMyLocationClickListener implements GoogleMap.OnMyLocationButtonClickListener {
		private GoogleMap map;

		public OnMyLocationClickListener(GoogleMap map) {
			this.map = map;
		}

		@Override
		public boolean onMyLocationButtonClick() {
			if (myLocation == null)
				return false;
			LatLng latLng = new LatLng(myLocation.location.getLatitude(), myLocation.location.getLongitude());
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14));
			return true;
		}
	}

	public PlacesApi(Context context) {
		this.context = context;
		this.server = context.getString(R.string.places_server);
	}

	public static LocationItem getMyLocation() {
		return myLocation;
	}

	/** The marker's place (title, snippet, position) becomes my location; null clears it. */
	public static void setMyLocation(Marker marker) {
		if (marker == null) {
			myLocation = null;
			return;
		}
		LocationItem item = new LocationItem();
		item.name = marker.getTitle();
		item.address = marker.getSnippet();
		item.location = new Location("PELVADOR");
		item.location.setLatitude(marker.getPosition().latitude);
		item.location.setLongitude(marker.getPosition().longitude);
		myLocation = item;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public void put(LatLng latLng, GFence gfence) {
		fences.put(latLng, gfence);
	}

	public GFence get(LatLng latLng) {
		return fences.get(latLng);
	}

	public void clear() {
		fences.clear();
	}

	/**
	 * The info window of a meeting's marker shows the host's thumbnail and the meeting's title; any
	 * other marker shows its title and snippet.
	 */
	public GoogleMap.InfoWindowAdapter getMarkerAdapter() {
		return new GoogleMap.InfoWindowAdapter() {
			@Override
			public View getInfoWindow(Marker marker) {
				return null;
			}

			@Override
			public View getInfoContents(Marker marker) {
				LinearLayout layout = new LinearLayout(context);
				layout.setOrientation(LinearLayout.VERTICAL);
				GFence gfence = get(marker.getPosition());
				if (gfence != null) {
					ImageView photo = new ImageView(context);
					photo.setImageBitmap(gfence.photo);
					layout.addView(photo);
					layout.addView(text(gfence.title));
				} else {
					layout.addView(text(marker.getTitle()));
					layout.addView(text(marker.getSnippet()));
				}
				return layout;
			}

			private TextView text(String value) {
				TextView view = new TextView(context);
				view.setTextColor(Color.BLACK);
				view.setText(value);
				return view;
			}
		};
	}

	public void search(String query, Handler handler) {
		try {
			String url = server + "/search?query=" + URLEncoder.encode(query, "UTF-8");
			if (location != null)
				url += "&lat=" + location.getLatitude() + "&lng=" + location.getLongitude();
			request(url, handler);
		} catch (IOException e) {
			log(".search : ", e);
			handler.obtainMessage(RES_CODE_PLACES, null).sendToTarget();
		}
	}

	public void getAddress(LatLng latLng, Handler handler) {
		request(server + "/address?lat=" + latLng.latitude + "&lng=" + latLng.longitude, handler);
	}

	private void request(final String url, final Handler handler) {
		new Thread("PLACES") {
			@Override
			public void run() {
				ArrayList<LocationItem> items = null;
				try {
					items = read(url);
				} catch (Exception e) {
					log(".request : " + url, e);
				}
				handler.obtainMessage(RES_CODE_PLACES, items).sendToTarget();
			}
		}.start();
	}

	private ArrayList<LocationItem> read(String url) throws Exception {
		log(".read : " + url);
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + conn.getResponseCode());

			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = conn.getInputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1)
				body.write(buffer, 0, read);
			in.close();

			JSONArray places = new JSONArray(body.toString("UTF-8"));
			ArrayList<LocationItem> items = new ArrayList<LocationItem>();
			for (int i = 0; i < places.length(); i++) {
				JSONObject place = places.getJSONObject(i);
				LocationItem item = new LocationItem();
				item.name = place.optString("name");
				item.address = place.optString("address");
				item.location = new Location("PELVADOR");
				item.location.setLatitude(place.getDouble("lat"));
				item.location.setLongitude(place.getDouble("lng"));
				if (location != null)
					item.distance = (long) location.distanceTo(item.location);
				items.add(item);
			}
			return items;
		} finally {
			conn.disconnect();
		}
	}
}
