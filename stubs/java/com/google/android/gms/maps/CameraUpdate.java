// Stand-in for Google Maps, which needs Google Play services (a host program and a map renderer),
// not available here. A camera move: where to look and how close.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
	final LatLng target;
	final float zoom;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
