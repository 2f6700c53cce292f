// Stand-in for Google Maps, which needs Google Play services (a host program and a map renderer),
// not available here. The map keeps its markers and camera in memory and draws nothing, so no
// marker, info window or map is ever tapped; the listeners for those are kept, and getMarkers,
// clickMap and clickInfoWindow hand a tap to them as a map would (a test plays the user). A camera
// change is reported to the camera listener on the main thread, and so is the first camera once
// the listener is set, as a map does when it is first laid out. With the my-location layer on,
// the location is the newest last-known fix of the device's location providers.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public interface OnMapClickListener {
		void onMapClick(LatLng latLng);
	}

	public interface OnMarkerClickListener {
		/** true when the click is handled, false for the default: centre and show the info window. */
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMyLocationButtonClickListener {
		/** true when the click is handled, false for the default: move to the location. */
		boolean onMyLocationButtonClick();
	}

	public interface InfoWindowAdapter {
		/** The whole window for the marker, or null for the default frame around getInfoContents. */
		View getInfoWindow(Marker marker);

		/** The contents of the default frame, or null for the title and snippet. */
		View getInfoContents(Marker marker);
	}

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<Marker> markers = new ArrayList<Marker>();
	private final UiSettings uiSettings = new UiSettings();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0);
	private boolean myLocationEnabled = false;

	private OnCameraChangeListener cameraChangeListener;
	private OnMapClickListener mapClickListener;
	private OnMarkerClickListener markerClickListener;
	private OnInfoWindowClickListener infoWindowClickListener;
	private OnMyLocationButtonClickListener myLocationButtonClickListener;
	private InfoWindowAdapter infoWindowAdapter;

	GoogleMap(Context context) {
		this.context = context;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, markers);
		markers.add(marker);
		return marker;
	}

	public void clear() {
		markers.clear();
	}

	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	/** A tap on the map where no marker is. */
	public void clickMap(LatLng latLng) {
		if (mapClickListener != null)
			mapClickListener.onMapClick(latLng);
	}

	/** A tap on the open info window of the marker. */
	public void clickInfoWindow(Marker marker) {
		if (infoWindowClickListener != null)
			infoWindowClickListener.onInfoWindowClick(marker);
	}

	public void moveCamera(CameraUpdate update) {
		camera = new CameraPosition(update.target, update.zoom);
		reportCamera();
	}

	/** There is nothing to animate: the camera is where it goes at once. */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public Location getMyLocation() {
		if (!myLocationEnabled)
			return null;
		Location newest = null;
		try {
			LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			for (String provider : manager.getProviders(true)) {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (newest == null || location.getTime() > newest.getTime()))
					newest = location;
			}
		} catch (SecurityException e) {
			return null;
		}
		return newest;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
		reportCamera();
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
		myLocationButtonClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	private void reportCamera() {
		final OnCameraChangeListener listener = cameraChangeListener;
		final CameraPosition position = camera;
		if (listener != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onCameraChange(position);
				}
			});
		}
	}
}
