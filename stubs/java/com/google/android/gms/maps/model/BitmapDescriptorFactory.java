// Stand-in for Google Maps, which needs Google Play services (a host program and a map renderer),
// not available here. Only what the app calls.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}
