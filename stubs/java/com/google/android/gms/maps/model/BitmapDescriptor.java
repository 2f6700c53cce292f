// Stand-in for Google Maps, which needs Google Play services (a host program and a map renderer),
// not available here. A marker image, kept as its drawable resource id.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
