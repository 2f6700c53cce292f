/*
 * Static helpers that read device, telephony, display and package information. Several of them map
 * raw values to short numeric string codes for tracker payloads. The install receiver takes its
 * resolution, OS version, carrier, manufacturer, country and OS type values from here. Lookups
 * that can fail fall back to "0", 0 or null instead of throwing, except where a system service
 * call itself throws.
 */
package kr.co.priretec.remonsdk.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

public class RemonDeviceUtil {
	public static String getDeviceModel() {
		String model;
		model = Build.MODEL;
		return RemonUtil.getURLEncode(model);
	}
	
	/**
	 * Always returns the constant "1". Removing spaces does not change it.
	 */
	public static String getDeviceOS() {
		String os;
		os = "1";
		os = os.replaceAll(" ", "");
		return os;
	}
	
	public static String getDeviceAndroidVersion() {
		String version;
		version = Build.VERSION.RELEASE;
		// Spaces are removed from the release string so it fits as one token in the payload.
		version = version.replaceAll(" ", "");
		return version;
	}
	
	public static String getDeviceManufacturer() {
		String maker;
		maker = Build.MANUFACTURER;
		// A null or empty manufacturer gives "0". Five checks in fixed order then give "1" to "5"
		// by exact or case-insensitive substring match, with the first match winning. Anything
		// unmatched gives "6".
		if (maker == null || maker.equals("")) return "0";
		else if (maker.equalsIgnoreCase("SAMSUNG") || maker.matches("(?i).*SAMSUNG.*")) return "1";
		else if (maker.equalsIgnoreCase("LGE") || maker.equalsIgnoreCase("LG")) return "2";
		else if (maker.equalsIgnoreCase("PANTECH") || maker.matches("(?i).*PANTECH.*")) return "3";
		else if (maker.equalsIgnoreCase("APPLE")) return "4";
		else if (maker.matches("(?i).*SONY.*")) return "5";
		else return "6";
	}
	
	public static String getDeviceIMEI(Context context) {
		String deviceId;
		TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		deviceId = telManager.getDeviceId();
		return deviceId;
	}
	
	public static String getDeviceAndroidId(Context context) {
		String androidId;
		androidId = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
		return androidId;
	}
	
	public static String getDeviceMDN(Context context) {
		String number;
		TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		number = telManager.getLine1Number();
		return number;
	}
	
	public static String getDeviceCarrier(Context context) {
		String carrier = null;
		TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		carrier = telManager.getNetworkOperatorName();
		return carrier;
	}
	
	public static String getDeviceCountry(Context context) {
		String country;
		country = context.getResources().getConfiguration().locale.getCountry();
		return country;
	}
	
	public static boolean isPossibleGPS(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
			return false;
		}
		return true;
	}
	
	/**
	 * Returns the display size in pixels, preferring the full physical size over the app-usable
	 * area that getMetrics reports.
	 */
	public static Point getDeviceScreenSize(Context context) {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point size = new Point();
		
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		
		// on failure the display metrics values are kept
		try {
			// API 17 and later expose getRealMetrics directly. Older versions are probed by
			// reflection for getRawWidth/getRawHeight. If those methods are absent, the getMetrics
			// values are kept.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				display.getRealMetrics(dm);
				screenWidth = dm.widthPixels;
				screenHeight = dm.heightPixels;
			} else {
				Method getRawH = Display.class.getMethod("getRawHeight");
				Method getRawW = Display.class.getMethod("getRawWidth");
				
				try {
					screenWidth = (Integer) getRawW.invoke(display);
					screenHeight = (Integer) getRawH.invoke(display);
				} catch (IllegalArgumentException e) {
				} catch (IllegalAccessException e) {
				} catch (InvocationTargetException e) {
				}
			}
		} catch (NoSuchMethodException e) {
		}
		
		size.x = screenWidth;
		size.y = screenHeight;
		
		return size;
	}
	
	/**
	 * Formats the size as width x height, for example a 1080 by 1920 display gives "1080x1920".
	 */
	public static String getDeviceScreenSizeToString(Context context) {
		Point size = getDeviceScreenSize(context);
		return size.x + "x" + size.y;
	}
	
	public static String getRTID(Context context) {
		String uniqueId;
		String androidId;
		androidId = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
		
		try {
			// A name-based UUID from the ANDROID_ID bytes, so the same id always yields the same
			// UUID. A null id throws inside the try and the method returns null.
			uniqueId = UUID.nameUUIDFromBytes(androidId.getBytes("utf8")).toString();
		} catch (Exception e) {
			uniqueId = null;
		}
		return uniqueId;
	}
	
	public static int getDeviceScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getDeviceScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static float getDeviceScreenDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}
	
	/**
	 * Reads this app's own versionCode, returning 0 if the package lookup fails. The getVersion
	 * overloads below return null instead.
	 */
	public static int getVersionCode(Context context) {
		PackageInfo pi;
		int versionCode;
		try {
			pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			versionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			versionCode = 0;
		}
		return versionCode;
	}
	
	public static String getVersion(Context context) {
		String version = null;
		PackageInfo pi;
		try {
			pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			version = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return version;
	}
	
	public static String getVersion(Context context, String pkgName) {
		String version = null;
		PackageInfo pi;
		try {
			pi = context.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
			version = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return version;
	}

	public static String getNetworkCountryIso(Context context) {
		TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		// "0" is returned when there is no telephony service or the ISO code is empty. Otherwise
		// the trimmed ISO code is returned.
		String networkCountry = "0";
		
		if (telManager != null) {

			if (telManager.getNetworkCountryIso().equals("")) {
			} else {
				networkCountry = telManager.getNetworkCountryIso().trim(); 
			}
		}
		else {
		}

		return networkCountry;
	}

	public static String getNetworkOperator(Context context) {
		TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		String networkOperator = "0";

		if (telManager != null) {
			String mOperatorID = "";
			String mcc = "";
			String mnc = "";

			// The operator string is the mobile country code followed by the network code. The
			// first three characters are split off as mcc and the rest as mnc.
			mOperatorID = telManager.getNetworkOperator().trim();

			if (mOperatorID.equals("")) {
			} else {
				mcc = mOperatorID.substring(0, 3);
				mnc = mOperatorID.substring(3, mOperatorID.length());

				// Only mcc "450" is mapped further. For example, "45005" splits into "450" and
				// "05" and gives "1", while "45099" gives "5". Any other mcc, an empty operator
				// string or a missing service gives "0".
				if (mcc.equals("450")) {
        			if (mnc.equals("05")) networkOperator = "1";	// SKT
        			else if (mnc.equals("08")) networkOperator = "2";		// KT
        			else if (mnc.equals("06")) networkOperator = "3";		// LGT
        			else if (mnc.equals("11")) networkOperator = "4";
        			else networkOperator = "5";
				} else {
					networkOperator = "0";
				}
			}

		} else {
		}

		return networkOperator;
	}

	public static String getSDKVersion() {
		return "1.4.1";
	}
}
