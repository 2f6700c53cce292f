package kr.co.priretec.remonsdk.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The device's last known position for the city and region parameters of an ad request.
 */
public class LocationUtil {

	private static final String TAG = LocationUtil.class.getSimpleName();
	private static LocationUtil instance;

	public static LocationUtil getInstance() {
		if (instance == null) {
			instance = new LocationUtil();
		}

		return instance;
	}

	/**
	 * Whether a position may be read: both location permissions are granted.
	 */
	public boolean isGpsParams(Context context) {
		return RemonUtil.CheckValidGpsPremission(context);
	}

	/**
	 * Returns {latitude, longitude}. Without terms consent, permission or any fix, both are "0".
	 */
	public String[] getLocation(Context context, boolean terms) {
		String[] location = {"0", "0"};
		if (!terms || context == null || !isGpsParams(context)) {
			return location;
		}

		try {
			LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			Location last = null;
			// The newest fix among the enabled providers wins.
			for (String provider : manager.getProviders(true)) {
				Location fix = manager.getLastKnownLocation(provider);
				if (fix != null && (last == null || fix.getTime() > last.getTime())) {
					last = fix;
				}
			}
			if (last != null) {
				location[0] = String.valueOf(last.getLatitude());
				location[1] = String.valueOf(last.getLongitude());
			}
		} catch (Exception e) {
			Log.getInstance().e(TAG, "getLocation Exception : " + e.toString());
		}

		return location;
	}
}
