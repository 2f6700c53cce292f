// Stand-in for Google Maps, which needs Google Play services (a host program and a map renderer),
// not available here. Only what the app calls.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap googleMap);
}
