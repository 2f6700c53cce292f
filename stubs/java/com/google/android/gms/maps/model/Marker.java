// Stand-in for Google Maps, which needs Google Play services (a host program and a map renderer),
// not available here. A marker added to the in-memory map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
	private final List<Marker> markers;
	private final LatLng position;
	private final String title;
	private final String snippet;

	public Marker(MarkerOptions options, List<Marker> markers) {
		this.markers = markers;
		position = options.getPosition();
		title = options.getTitle();
		snippet = options.getSnippet();
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	/** Takes the marker off the map it was added to. */
	public void remove() {
		markers.remove(this);
	}

	/** Nothing draws the map, so there is no window to open. */
	public void showInfoWindow() {
	}
}
