/*
 * Builds the two pieces of an ad request. getUrl picks the endpoint for an account type, and
 * getParam assembles the query string from device facts, the user's ad data and, when terms are
 * accepted, a coarse location. A Geocoder lookup on a background thread turns the location into
 * the static city and region fields, which getParam reads right after starting that thread. stop
 * interrupts whichever lookup thread was started last. All state here is static and shared by
 * every caller.
 */
package kr.co.priretec.remonsdk.common;

import android.content.Context;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;

import java.util.List;

import kr.co.priretec.remonsdk.util.LocationUtil;
import kr.co.priretec.remonsdk.util.Log;
import kr.co.priretec.remonsdk.util.RemonDeviceUtil;
import kr.co.priretec.remonsdk.util.RemonUtil;

/**
 * The Class AdURL.
 */
public class AdURL
{

	// Global

	/** The Constant TAG. */
	final static String TAG = AdURL.class.getSimpleName();

	// URL Scheme
	/** The Constant HTTP_SCHEME. */
	private static final String HTTP_SCHEME = "https://";

	// URL Domain
	/** The Constant NETWORK_DOMAIN. */
	private static final String NETWORK_DOMAIN = "adnetwork.example/";

	/** The Constant SERVER_DOMAIN. */
	private static final String SERVER_DOMAIN = "adserver.example/";

	// URL Path
	/** The Constant NETWORK_AD_PATH. */
	private static final String NETWORK_AD_PATH = "network/network_ad_xml.rc?";

	/** The Constant SERVER_AD_PATH. */
	private static final String SERVER_AD_PATH = "server/server_ad_xml.rc?";

	/** The ad network's server (scheme, host and "/"), which the app sets from its settings. */
	public static String networkServer = HTTP_SCHEME + "ad." + NETWORK_DOMAIN;

	/** 지역 정보. */
	public static String city = "0";

	/**
	 * Holds the same value that getUrl returns for AccountType.ADV.
	 */
	private static String defaultUrl = HTTP_SCHEME + "adv." + SERVER_DOMAIN + SERVER_AD_PATH;

	// Test URL

	/** The Constant TEST_SERVER_URL. */
	public static final String TEST_SERVER_URL = "http://ads.adnetwork.example/ad_tpl/xml.rc?dsn=1&mcode=ZHRvcDQ=";

	/**
	 * Flag for enabling/disabling the location lookup.
	 *
	 * the default is {@code true}.
	 */
	private static boolean locationEnabled = true; // Default : true

	/** The location thread. */
	private static Thread locationThread;

	/** The region. */
	public static String region = "0";

	/**
	 * Gets the url.
	 *
	 * @param accountType the account type
	 * @return the url
	 */
	public static String getUrl(AdConstant.AccountType accountType)
	{

		// An account type that matches no branch falls through and gets null.
		String returnUrl = null;

		// A null type and RSENSE_AD both use networkServer, so they follow whatever host the app
		// has set there; the other types use fixed hosts.
		if (accountType == null)
		{
			returnUrl = networkServer + NETWORK_AD_PATH;
		}
		else if (accountType == AdConstant.AccountType.RSENSE_AD)
		{
			returnUrl = networkServer + NETWORK_AD_PATH;
		}
		else if (accountType == AdConstant.AccountType.ADV)
		{
			returnUrl = HTTP_SCHEME + "adv." + SERVER_DOMAIN + SERVER_AD_PATH;
		}
		else if (accountType == AdConstant.AccountType.ADE)
		{
			// ADE, ADS and CLICK differ only in the host prefix on the network domain; ADV alone
			// uses the server domain and server path.
			returnUrl = HTTP_SCHEME + "ade." + NETWORK_DOMAIN + NETWORK_AD_PATH;
		}
		else if (accountType == AdConstant.AccountType.ADS)
		{
			returnUrl = HTTP_SCHEME + "ads." + NETWORK_DOMAIN + NETWORK_AD_PATH;
		}
		else if (accountType == AdConstant.AccountType.CLICK)
		{
			returnUrl = HTTP_SCHEME + "click." + NETWORK_DOMAIN + NETWORK_AD_PATH;
		}
		return returnUrl;
	}

	/**
	 * Gets the param.
	 *
	 * @param adUserData the ad user data
	 * @param context the context
	 * @return the param
	 */
	public static String getParam(AdUserData adUserData, Context context)
	{
		// A null adUserData yields null. context is used without a check and must be non-null.
		if (adUserData != null)
		{
			String cId = adUserData.getcId();

			String pkgname = context.getPackageName();
			String devicefactor = RemonDeviceUtil.getDeviceManufacturer();
			String devicemodel = RemonDeviceUtil.getDeviceModel();
			String ostype = RemonDeviceUtil.getDeviceOS();
			String osver = RemonDeviceUtil.getDeviceAndroidVersion();
			Point point = RemonDeviceUtil.getDeviceScreenSize(context);
			// Width and height joined by x, e.g. 1080x1920.
			String res = point.x + "x" + point.y;
			String sdkver = RemonDeviceUtil.getSDKVersion();
			String contrycode = RemonDeviceUtil.getNetworkCountryIso(context);
			String carriercode = RemonDeviceUtil.getNetworkOperator(context);

			// Every parameter is appended with a leading &, so the result reads like
			// &pkgname=...&cid=...; a value that is null or empty is left out entirely.
			String params = "";

			
			if (pkgname != null && !"".equals(pkgname))
			{
				params += "&pkgname=" + pkgname;
			}
			if (cId != null && !"".equals(cId))
			{
				params += "&cid=" + cId;
			}
			if (devicefactor != null && !"".equals(devicefactor))
			{
				params += "&devicefactor=" + devicefactor;
			}
			// Without accepted terms the real model is replaced by 0, so devicemodel=0 is sent.
			// With accepted terms the model is sent only when it is non-empty.
			if(adUserData.isTerms()) {
                if (devicemodel != null && !"".equals(devicemodel))
                {
                    params += "&devicemodel=" + devicemodel;
                }
            } else {
                params += "&devicemodel=" + 0;
            }

			if (contrycode != null && !"".equals(contrycode))
			{
				params += "&contrycode=" + contrycode;
			}
			if (carriercode != null && !"".equals(carriercode))
			{
				params += "&carriercode=" + carriercode;
			}
			if (ostype != null && !"".equals(ostype))
			{
				params += "&ostype=" + ostype;
			}
			if (osver != null && !"".equals(osver))
			{
				params += "&osver=" + osver;
			}
			if (res != null && !"".equals(res))
			{
				params += "&res=" + res;
			}
			if (sdkver != null && !"".equals(sdkver))
			{
				params += "&sdkver=" + sdkver;
			}
			
            // A location is requested only when terms are accepted; every other path sends city=0
            // and region=0.
            if (adUserData.isTerms())
            {
                params += "&terms=Y";
                // location[0] and location[1] are parsed as latitude and longitude. A non-numeric
                // string makes parseDouble throw NumberFormatException out of getParam.
                String[] location = LocationUtil.getInstance().getLocation(context, adUserData.isTerms());
                if (location[0] != null && location[1] != null && LocationUtil.getInstance().isGpsParams(context)) {
                    if (locationEnabled) {
                        // A zero in either coordinate is treated as having no fix, and 0s are
                        // sent.
                        if (Double.parseDouble(location[0]) != 0 && Double.parseDouble(location[1]) != 0) {
                            final double latitude= Double.parseDouble(location[0]);
                            final double longitude= Double.parseDouble(location[1]);
                            
                            Log.getInstance().e(TAG, "getLocation");
                            // Resolves city/region in the background; this request uses the previous values
                            locationThread = new Thread() {
                                @Override
                                public void run() {
                                    Geocoder geocoder = new Geocoder(context);
                                    String tempCity ="";
                                    String tempRegion = "";
                                    
                                    try {
                                        // At most one address is requested. If several came back,
                                        // the last would win; an empty list leaves both temps
                                        // empty.
                                        List<Address> addr = geocoder.getFromLocation(latitude, longitude, 1);
                                        
                                        for(Address address : addr) {
                                            tempRegion = address.getAdminArea();
                                            tempCity = address.getLocality();
                                        }
                                    } catch (Exception e) {
                                        // On failure the temps stay empty, so the checks below
                                        // reset both fields to 0 anyway.
                                        Log.getInstance().e(TAG, "getLocation Exception : " + e.toString());
                                        AdURL.city = "0";
                                        AdURL.region = "0";
                                    }

                                    // The strings "null" and "0" also count as missing. city
                                    // receives the admin area and region receives the locality,
                                    // each Base64-encoded and then URL-encoded.
                                    if (tempRegion != null && !"".equals(tempRegion) && !"null".equals(tempRegion) && !"0".equals(tempRegion)) {
                                        AdURL.city = RemonUtil.getURLEncode(RemonUtil.getBase64encode(tempRegion));
                                    } else {
                                        AdURL.city = "0";
                                    }
                                    
                                    if (tempCity != null && !"".equals(tempCity) && !"null".equals(tempCity) && !"0".equals(tempCity)) {
                                        AdURL.region = RemonUtil.getURLEncode(RemonUtil.getBase64encode(tempCity));
                                    } else {
                                        AdURL.region = "0";
                                    }
                                }
                            };
                            locationThread.start();
                            // Until some lookup has finished, both fields still read as their
                            // initial "0".
                            params += "&city="+AdURL.city;
                            params += "&region="+AdURL.region;

                        } else {
                            params += "&city=0";
                            params += "&region=0";
                        }
                    } else {
                        params += "&city=0";
                        params += "&region=0";
                    }
                } else {
                    params += "&city=0";
                    params += "&region=0";
                }
            } else {
                params += "&terms=N";
                params += "&city=0";
                params += "&region=0";
            }
            

			// Age and gender stay 0 when adInfo is missing.
			String age = "0";
			String gender = "0";

			AdInfo adInfo = adUserData.getAdInfo();

			if (adInfo != null)
			{
				// The age is mapped to a decade code, e.g. 27 gives 2.
				age = getAgeCode(adInfo.getAge());

				if (adInfo.getGender() != null)
				{
					gender = adInfo.getGender();
					gender = getGenderCode(gender);
				}
			}

			params += "&age=" + age;
			params += "&gender=" + gender;

			// Used only for logging; the leading & makes the first element an empty string.
			String[] paramsArr = params.split("&");

			for (int i = 0; i < paramsArr.length; i++)
			{
				Log.getInstance().d(TAG, paramsArr[i].toString());
			}

			Log.getInstance().i(TAG, params);
			return params;
		}
		else
		{
			return null;
		}
	}

	/**
	 * 파라미터 인코딩.
	 *
	 * @param param the param
	 * @return String
	 */
	private static String encodeParam(String param)
	{
		// Base64 runs first and URL encoding second, because Base64 output can contain +, / and =,
		// which have meaning in a query string.
		String encodeParam = RemonUtil.getBase64encode(param);
		encodeParam = RemonUtil.getURLEncode(encodeParam);
		return encodeParam;
	}

	/**
	 * 성별 코드 구분.
	 *
	 * @param gender the gender
	 * @return the gender code
	 */
	private static String getGenderCode(String gender)
	{
		// Case-insensitive: "F" or "f" gives f, "M" or "m" gives m, and anything else gives 0.
		// gender must be non-null, which getParam checks before calling.
		String genderCode = "0";

		if (gender.equalsIgnoreCase("F"))
		{
			genderCode = "f";
		}
		else if (gender.equalsIgnoreCase("M"))
		{
			genderCode = "m";
		}

		return genderCode;
	}

	/**
	 * Does the same lookup as the one inline in getParam, but takes context and coordinates as
	 * arguments. It writes city and region and replaces locationThread.
	 */
	private static void startLocationLookup(final Context context, final double latitude, final double longitude)
	{
		Log.getInstance().e(TAG, "getLocation");
        locationThread = new Thread() {
            @Override
            public void run() {
                Geocoder geocoder = new Geocoder(context);
                String tempCity ="";
                String tempRegion = "";
                
                try {
                    List<Address> addr = geocoder.getFromLocation(latitude, longitude, 1);
                    
                    for(Address address : addr) {
                        tempRegion = address.getAdminArea();
                        tempCity = address.getLocality();
                    }
                } catch (Exception e) {
                    Log.getInstance().e(TAG, "getLocation Exception : " + e.toString());
                    AdURL.city = "0";
                    AdURL.region = "0";
                }

                if (tempRegion != null && !"".equals(tempRegion) && !"null".equals(tempRegion) && !"0".equals(tempRegion)) {
                    AdURL.city = RemonUtil.getURLEncode(RemonUtil.getBase64encode(tempRegion));
                } else {
                    AdURL.city = "0";
                }
                
                if (tempCity != null && !"".equals(tempCity) && !"null".equals(tempCity) && !"0".equals(tempCity)) {
                    AdURL.region = RemonUtil.getURLEncode(RemonUtil.getBase64encode(tempCity));
                } else {
                    AdURL.region = "0";
                }
            }
        };
		locationThread.start();
	}
	
	/**
	 * 위치 정보 스레드 중지 
	 */
	public static void stop() {
        // interrupt only sets the thread's interrupt flag, and run never checks it, so a lookup
        // already in progress may still finish and write city and region. Clearing the field makes
        // a second stop do nothing.
        if (locationThread != null) {
            locationThread.interrupt();
            locationThread = null;
        }
    }

	/**
	 * 연령대 코드 구분.
	 *
	 * @param age the age
	 * @return the age code
	 */
	private static String getAgeCode(int age)
	{
		// Maps age to a decade. Below 10, including negatives, gives 0; 10–19 gives 1 and so on up
		// to 40–49 giving 4; 50 or more gives 5. For example, 9 gives 0, 35 gives 3 and 72 gives
		// 5.
		String ageCode = "0";

		if (age >= 0)
		{
			if (age >= 10)
			{
				if (age < 20)
				{
					ageCode = "1";
				}
				else if (age < 30)
				{
					ageCode = "2";
				}
				else if (age < 40)
				{
					ageCode = "3";
				}
				else if (age < 50)
				{
					ageCode = "4";
				}
				else if (50 <= age)
				{
					ageCode = "5";
				}
			}
			else
			{
				ageCode = "0";
			}
		}
		else
		{
			ageCode = "0";
		}

		return ageCode;
	}
}
