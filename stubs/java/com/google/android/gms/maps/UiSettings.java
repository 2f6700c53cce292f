// Stand-in for Google Maps, which needs Google Play services (a host program and a map renderer),
// not available here. The settings are only kept: nothing draws the controls.
package com.google.android.gms.maps;

public final class UiSettings {
	private boolean zoomControlsEnabled = false;
	private boolean myLocationButtonEnabled = true;

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}
}
