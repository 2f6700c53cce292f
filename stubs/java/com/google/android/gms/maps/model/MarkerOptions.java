// Stand-in for Google Maps, which needs Google Play services (a host program and a map renderer),
// not available here. What a marker is made from; it travels in a Bundle, so it is Parcelable.
package com.google.android.gms.maps.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Builds a marker's position, title, snippet and icon, and parcels them with a 1 or 0 flag ahead
 * of the optional position and icon; the private constructor must read back in the same order
 * writeToParcel writes.
 */
public final class MarkerOptions implements Parcelable {
	private LatLng position;
	private String title;
	private String snippet;
	private BitmapDescriptor icon;

	public MarkerOptions() {
	}

	private MarkerOptions(Parcel in) {
		if (in.readInt() == 1)
			position = new LatLng(in.readDouble(), in.readDouble());
		title = in.readString();
		snippet = in.readString();
		if (in.readInt() == 1)
			icon = new BitmapDescriptor(in.readInt());
	}

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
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

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(position != null ? 1 : 0);
		if (position != null) {
			out.writeDouble(position.latitude);
			out.writeDouble(position.longitude);
		}
		out.writeString(title);
		out.writeString(snippet);
		out.writeInt(icon != null ? 1 : 0);
		if (icon != null)
			out.writeInt(icon.resourceId);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<MarkerOptions> CREATOR = new Parcelable.Creator<MarkerOptions>() {
		public MarkerOptions createFromParcel(Parcel in) {
			return new MarkerOptions(in);
		}

		public MarkerOptions[] newArray(int size) {
			return new MarkerOptions[size];
		}
	};
}
