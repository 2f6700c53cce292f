/*
 * Static helpers for an ad SDK: they turn error codes, ad types and "WxH" strings into messages
 * and sizes, check the manifest and permissions, and convert between dp, sp, pt and pixels. They
 * also open landing pages, dial numbers or launch apps, and lay out ad views with background
 * images or colours. One interstitial image is downloaded to a fixed file under external storage,
 * and loadImage reads it back from the same path. A private SharedPreferences file named
 * "REMON_SDK" holds the ad id and the last stored date, and every preference read and write goes
 * through getPreferenceValue and setPreferenceValue.
 */
package kr.co.priretec.remonsdk.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.StringTokenizer;

import kr.co.priretec.remonsdk.common.AdConstant;

public class RemonUtil
{
	/**
	 * Log tag: the fully qualified class name.
	 */
	private static final String TAG = RemonUtil.class.getName();
	
	/**
	 * Single file name shared by downloadImage and loadImage, so each download overwrites the
	 * previous image.
	 */
	private static final String INTERSTITIAL_IMAGE_NAME = "interstitial_image.png";
	/**
	 * Resolved once at class load and ends with a slash, so plain concatenation with the file name
	 * gives a full path.
	 */
	private static final String imageDirectory = Environment.getExternalStorageDirectory().toString() + "/remon/";
	
	/**
	 * Maps each listed error code to a Korean message for display or logging; any code without its
	 * own case falls to the generic "other error" text.
	 */
	public static String AdErrorCodeToString(AdConstant.ADErrorCode aErrorCode)
	{
		String str = "";
		switch(aErrorCode)
		{
			case NO_AD:												{str = "광고 없음";																break;}	
			case PERMISSION_DENIED_ERROR:					{str = "광고 SDK 에 필요한 퍼미션이 없음";														break;}
			case INVALID_PACKAGENAME: 						{str = "유효하지 않은 패키지명";																break;}
			case INVALID_AD_TYPE:							{str = "유효하지 않는 Ad Type";															break;}
			case INVALID_AD_URL:							{str = "유효하지 않은 광고 요청 Url";															break;}
			case INVALID_AD_LAYOUT_SMAILL:					{str = "Ad Layout이 기준보다 작음";															break;}
			case INVALID_AD_LAYOUT:							{str = "Ad Layout이 없음";																break;}
			case INVALID_CLIENT_ID:							{str = "유효하지 않은 client Id";																break;}
			case INVALID_CLIENT_ID_OR_PACKAGENAME:			{str = "유효하지 않는 Client ID 또는 패키지명";													break;}
			case INVALID_CLIENT_ID_OR_UNSERVICEABLE_SDK_VERSION:{str = "유효하지 않는 Client ID 또는 지원하지 않는 SDK Version";							break;}
			case INVALID_CONTEXT: 							{str = "유효하지 않는 context";																break;}
			case NETWORK_ERROR:								{str = "Network 오류";																		break;}
			case CONNECTION_ERROR:							{str = "서버 연결 오류";																		break;}
			case LOAD_AD_ERROR:								{str = "광고 로드 실패";																		break;}
			case SHOW_AD_ERROR:								{str = "광고 노출 실패";																		break;}
			case ACTIVITIES_IS_NOT_VAILD:					{str = "Activitity가 유효하지 않음";															break;}
			case INVALID_ANDROID_VERSION:					{str = "지원하지 않는 안드로이드 버전";															break;}
			default: 										{str = "기타 오류";  																break;}
		}
		
		return str;
	}
	
	/**
	 * 문자열을 Size 로 변환처리
	 * @param aStr
	 * @return
	 */
	public static Point convertStringToSize(String aStr)
	{
		// Consecutive delimiters yield no empty tokens, so "320x50" gives (320, 50) but "x50"
		// gives width 50 and height 0.
		StringTokenizer st = new StringTokenizer(aStr, "x");
		
		int count = 0;
		int width = 0;
		int height = 0;
		
		while(st.hasMoreTokens()) 
		{
			String str = st.nextToken();
			// Only the first two tokens are used; a third token such as in "1x2x3" is ignored, and
			// a non-numeric token throws NumberFormatException.
			if(count == 0)
			{
				width = Integer.valueOf(str);
			}
			else if(count == 1)
			{
				height = Integer.valueOf(str);
			}

			count++;
		}
		
		// An empty string produces no tokens and returns (0, 0).
		Point point = new Point(width, height);
		return point;
	}
	
	/**
	 * Activity 등록 유무 검사
	 * @param aContext
	 * @return
	 */
	public static boolean CheckValidActivity(Context aContext)
	{
		if(aContext == null)	return false;
		
		boolean result = false;
		try
		{
			// GET_ACTIVITIES is required, otherwise info.activities is not filled in.
			PackageInfo info = aContext.getPackageManager().getPackageInfo(aContext.getPackageName(), PackageManager.GET_ACTIVITIES);
			ActivityInfo[] activityInfos = info.activities;
			
			for(ActivityInfo activityInfo : activityInfos)
			{
				// Matches the full class name as declared in the host app's manifest; the first
				// match ends the search.
				if(activityInfo.name.equals("kr.co.priretec.remonsdk.AdActivity"))
				{
					result = true;
					break;
				}
			}
		}
		catch(PackageManager.NameNotFoundException e){}
		
		return result;
	}
	
	/**
	 * 광고에 필요한 퍼미션 검사
	 * @param aContext
	 * @return
	 */
	public static boolean CheckValidPermission(Context aContext)
	{
		// All three network permissions must be granted; the first one missing returns false
		// without checking the rest.
		if(aContext.checkCallingOrSelfPermission(android.Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED)
		{
			return false;
		}
		
		if(aContext.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED)
		{
			return false;
		}
		
		if(aContext.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED)
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * GPS 신호 퍼미션 검사
	 * @param aContext
	 * @return
	 */
	@SuppressLint("InlinedApi")
	public static boolean CheckValidGpsPremission(Context aContext)
	{
		// Both coarse and fine location must be granted for true.
		if(aContext.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
		{
			return false;
		}
		
		if(aContext.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * Ad Type을 Size로 변환처리
	 * @param aType
	 * @return
	 */
	public static Point AdTypeToSize(AdConstant.ADType aType)
	{
		// Returns the size constant for the five listed types and null for any other.
		switch(aType)
		{
			case SQUARE: 		{return AdConstant.AdSize_SQUARE;}	
			case INTERSTITIAL:	{return AdConstant.AdSize_INTERSTITIAL;}
			case RECTANGLE:		{return AdConstant.AdSize_RECTANGLE;}
			case FLOATING:		{return AdConstant.AdSize_FLOATING;}
			case INLINE:		{return AdConstant.AdSize_INLINE;}
			default: 			{return null;}
		}
	}
	
	/**
	 * Size 를 Ad Type 으로 변환처리
	 * @param aSize
	 * @return
	 */
	public static AdConstant.ADType AdSizeToType(Point aSize)
	{
		// INLINE is tested first; two rectangle sizes, current and old, both map to RECTANGLE, and
		// INTERSTITIAL or FLOATING sizes are never returned, giving null instead.
		if(aSize.equals(AdConstant.AdSize_INLINE))
		{
			return AdConstant.ADType.INLINE;
		}else{
			if(aSize.equals(AdConstant.AdSize_RECTANGLE) || aSize.equals(AdConstant.AdSize_RECTANGLE_OLD)){return AdConstant.ADType.RECTANGLE;}
			else if(aSize.equals(AdConstant.AdSize_SQUARE)){return AdConstant.ADType.SQUARE;}
			else{return null;}
		}
	}
	
	/**
	 * DIP 를 픽셀로 변환처리
	 * @param aContext
	 * @param aDipValue
	 * @return
	 */
	public static int DIPToPX(Context aContext, int aDipValue)
	{
	    // applyDimension multiplies by density and the cast truncates, e.g. 10 dip at density 1.5
	    // gives 15 px, and 11 dip at 1.5 gives 16.5 which becomes 16.
	    final int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, aDipValue, aContext.getResources().getDisplayMetrics());
	    Log.getInstance().d(TAG, "---------- DIPToPX ----------\ndip : " +aDipValue+" px : "+pixels);
	    return pixels;
	}
	
	/**
	 * SP 를 픽셀로 변환처리
	 * @param aContext
	 * @param aSpValue
	 * @return
	 */
	public static int SPToPX(Context aContext, int aSpValue) 
	{
		// Uses scaledDensity, so the user's font scale setting changes the result.
		int pixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, aSpValue, aContext.getResources().getDisplayMetrics());
		Log.getInstance().d(TAG, "---------- SPToPX ----------\nsp : " +aSpValue+" px : "+pixel);
        return pixel;
    }
	
	/**
	 * PT 를 픽셀로 변환처리
	 * @param aContext
	 * @param aPtValue
	 * @return
	 */
	public static int PTToPX(Context aContext, int aPtValue)
	{
		// Points are 1/72 inch, so the value is multiplied by xdpi / 72 and truncated.
		int pixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, aPtValue, aContext.getResources().getDisplayMetrics());
        return pixel;
    }
	
	/**
	 * PX 를 DP로 변환처리
	 * @param aContext
	 * @param aPxValue
	 * @return
	 */
	public static int PXToDP(Context aContext, int aPxValue)
	{
		DisplayMetrics metrics = aContext.getResources().getDisplayMetrics();
		// Divides by xdpi / 160 and rounds, e.g. 300 px at xdpi 320 gives 300 / 2.0 = 150.
		int dpi = Math.round( aPxValue / (metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT)); 
		
		Log.getInstance().d(TAG, "---------- PXToDP ----------\npx : " +aPxValue+" dp : "+dpi);
		return dpi;
	}
	
	/**
	 * DP 를 픽셀로 변환처리
	 */
	public static int DPToPX(Context aContext, int aDpValue)
	{
		DisplayMetrics metrics = aContext.getResources().getDisplayMetrics();
		// The inverse of PXToDP, rounded: 150 dp at xdpi 320 gives 150 * 2.0 = 300 px.
		int px = Math.round(aDpValue * (metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
		
		Log.getInstance().e(TAG, "displayMetrics.densityDpi : "+metrics.densityDpi);
		Log.getInstance().d(TAG, "---------- DPToPX ----------\ndisplayMetrics.xdpi : " +metrics.xdpi+"\ndip : " +aDpValue+" px : "+px);
		return px;
	}
	
	/**
	 * 화면 density 값 반환
	*/
	public static int getDensity(Context context)
	{
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int density;
		// The cast truncates, so density 1.5 returns 1 and 2.75 returns 2.
		density = (int) metrics.density;
		
		return density;
	}
	
	/**
	 * 광고 클릭시 Landing Url로 이동처리 (Use External Browser)
	 * @param aContext
	 * @param aUrl
	 */
	
	public static void Landing(Context aContext, String aUrl, AdConstant.LandingType aLandingType, boolean aPackage)
	{
		// Kept separate from aUrl so the demo redirect below can replace it without touching the
		// TEL path.
		String landingUrl = aUrl;
		// Only when the host package is this specific sample package and aPackage is false does a
		// toast appear and the URL get swapped for the demo page.
		if(aContext.getPackageName().equals("kr.co.priretec.remontest"))
		{
			
			if(!aPackage)
			{
				Toast.makeText(aContext, "Sample App 은 Demo 페이지로 이동 합니다.", Toast.LENGTH_SHORT).show();
				landingUrl = "http://m.sample.example/";
			}
		}
		
		Intent intent;
		
		if(aLandingType == AdConstant.LandingType.TEL)
		{
			// Built from the original aUrl, so the demo substitution never affects the dialed
			// number; ACTION_DIAL only opens the dialer.
			String telUrl = "tel:"+aUrl;
			intent = new Intent(Intent.ACTION_DIAL, Uri.parse(telUrl));
		}
		else if(aLandingType == AdConstant.LandingType.ELSE)
		{
			intent = new Intent( Intent.ACTION_VIEW, Uri.parse(landingUrl));
		}
		else
		{
			intent = new Intent( Intent.ACTION_VIEW, Uri.parse(landingUrl));
		}
		
		// NEW_TASK is needed to start an activity from a context that is not an Activity, such as
		// the application context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		aContext.startActivity(intent);
	}
	
	/**
	 * 광고 클릭시 Landing Url로 이동처리 (Use External Browser)
	 * @param aContext
	 * @param aUrl
	 */
	public static void Landing(Context aContext, String aUrl)
	{
		// Opens the URL as given, with no demo redirect and no TEL handling.
		Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse(aUrl) );
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		aContext.startActivity(intent);
	}
	
	/**
	 * Ad Type에 따른 layout 레이아웃처리
	 * @param aContext
	 * @param aView
	 * @param aType
	 * @param aDrawable
	 */
	public static void setImage(Context aContext, View aView, AdConstant.ADType aType, WeakReference<Drawable> aDrawable)
	{
		// Any null argument makes the whole call a no-op.
		if(aContext != null && aView != null && aType != null && aDrawable != null)
		{
			
			// Width and height come from the ad type's size constant and are scaled by the factor
			// set below.
			Point p = AdTypeToSize(aType);

			// Density 1 and below get the 1.5 scale, above 1 a scale of 1.0. Example: width 320
			// at density 1.0 gives 480 px; at density 3.0 it gives 960 px.
			float density = aContext.getResources().getDisplayMetrics().density;
			float scale = density <= 1 ? 1.5f : 1.0f;

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (p.x * density * scale), (int) (p.y * density * scale));
			// Centres the ad view inside a RelativeLayout parent; the params type assumes that
			// kind of parent.
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			aView.setLayoutParams( params );

			// setBackground exists from API 16; older versions go through setBackgroundDrawable.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			{
				// If the weak reference has already been cleared, get() returns null and the
				// background is removed.
				aView.setBackground( aDrawable.get() );
			}
			else
			{
				aView.setBackgroundDrawable( aDrawable.get() );
			}
		}
	}
	
	/**
	 * 백그라운드 이미지 제거처리
	 * @param aView
	 */
	public static void removeImage(View aView)
	{
		// Passing null clears the current background drawable on either API path.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			aView.setBackground( null );
		}
		else
		{
			aView.setBackgroundDrawable( null );
		}
	}
	
	/**
	 * layout의 배경색상 처리
	 * @param aView View
	 * @param aBGColor String
	 * @param aBkColor String
	 */
	public static void setBackgroundColor(View aView, String aBGColor, String aBkColor)
	{
		if(aView != null)
		{
			// White is the fallback when both strings are null or empty, and also when parsing
			// fails.
			int color = Color.WHITE;
	    	try
			{
	    		// aBGColor wins over aBkColor; aBkColor is used only when aBGColor is null or
	    		// empty.
	    		if(aBGColor != null && aBGColor.equals("") == false)
	    		{
	    			color = Color.parseColor(aBGColor);
				}
				else if(aBkColor != null && aBkColor.equals("") == false)
	    		{
					
	    			color = Color.parseColor(aBkColor);
	    		}
	    		
	    		aView.setBackgroundColor(color);
	    		
			}
			catch(Exception e)
			{
				// color is still white here, since the assignment above never completes when
				// parseColor throws.
				aView.setBackgroundColor(color);
				Log.getInstance().e(TAG, "Exception : "+e.toString());
			}
		}
	}
	
	/**
	 * Application 의 설치유무 검사
	 * @param aContext
	 * @param aPn
	 * @return
	 */
	public static boolean isApplicationInstalled(Context aContext, String aPn)
	{
		PackageManager pm = aContext.getPackageManager();
		ApplicationInfo appInfo = null;
		
		try
		{
			// NameNotFoundException for an absent package lands in the catch and returns false.
			appInfo = pm.getApplicationInfo(aPn, PackageManager.GET_META_DATA);
		}
		catch(Exception e)
		{
			Log.getInstance().e(TAG, "Exception : "+e.toString());
			return false;
		}
		
		return appInfo != null;
	}
	
	/**
	 * Application 실행 처리
	 * @param aContext
	 * @param aPn
	 */
	public static boolean runApplication(Context aContext, String aPn)
	{
		if(aPn != null && aPn.length() > 0)
		{
			// Returns null for packages with no launcher activity, which is reported as false.
			Intent i = aContext.getPackageManager().getLaunchIntentForPackage(aPn);
			if (i == null)
			{
				return false;
			}
			
			aContext.startActivity(i);
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * 이미지 다운로드
	 * @param aImageUrl
	 * @return
	 */
	@SuppressLint("NewApi")
	public static boolean downloadImage(String aImageUrl)
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) 
		{
            // Lets network and disk I/O run on the calling thread; the relaxed policy stays on
            // that thread after this method returns.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
		
		boolean result = false;
		
		File remonDirectory = new File(imageDirectory);
		if(remonDirectory.exists() == false)
		{
			// mkdir creates only the last directory, so this fails if the external storage root
			// itself is missing.
			if(remonDirectory.mkdir() == false)
			{
				return false;
			}
		}
		
		File saveFile = new File(imageDirectory, INTERSTITIAL_IMAGE_NAME);
		Log.getInstance().d(TAG, "Download imageUrl : " + aImageUrl);
		
		Log.getInstance().d(TAG, "save path : " + imageDirectory+INTERSTITIAL_IMAGE_NAME);
		
		HttpURLConnection httpUrl = null;
		InputStream is = null;
		FileOutputStream os = null;
		try
		{
			URL url = new URL( aImageUrl );
			httpUrl = (HttpURLConnection) url.openConnection();
            // Data is copied in 8 KB chunks until read returns zero or -1.
            byte[] buf = new byte[8192];
			is = httpUrl.getInputStream();
			os = new FileOutputStream(saveFile);
			
			while(true)
			{
				int read = is.read( buf );
				if(read <= 0) break;
				
				os.write(buf, 0, read);
			}
			
			// Closing here on success means the finally block closes again; closeQuietly swallows
			// any error from the second close.
			is.close();
			os.close();
			httpUrl.disconnect();
            
            result = true;

		}
		catch(Exception e) {
			Log.getInstance().e(TAG, "downloadImage Exception : " + e.getMessage());
			// Removes a partly written file so loadImage does not decode a truncated image.
			saveFile.delete();
		}
		finally
		{
			closeQuietly(is);
			closeQuietly(os);
			if(httpUrl != null) httpUrl.disconnect();
		}
		
		return result;
	}
	
	private static void closeQuietly(Closeable aCloseable)
	{
		// Null is ignored so the finally block can pass streams that were never opened.
		if(aCloseable == null) return;
		try
		{
			aCloseable.close();
		}
		catch(Exception e) {}
	}
	
	/**
	 * Reads the file downloadImage last wrote; BitmapFactory returns null when the file is missing
	 * or cannot be decoded.
	 */
	public static Bitmap loadImage()
	{
		Bitmap bitmap = null;
		
		try
		{
			String fileUrl = imageDirectory+INTERSTITIAL_IMAGE_NAME;
			bitmap = BitmapFactory.decodeFile(fileUrl);
			Log.getInstance().d(TAG, "Load imageUrl : " + fileUrl);
			
		}
		catch(Exception e)
		{
			Log.getInstance().e(TAG, "loadImage Exception: " + e.getMessage());
		}
		
		return bitmap;
	}
	
	public static String getBase64encode(String str)
	{
		// Base64.DEFAULT inserts line breaks every 76 characters and at the end.
		// getBytes uses the platform default charset.
		return Base64.encodeToString(str.getBytes(), Base64.DEFAULT);
	}
	
	public static String getBase64decode(String str)
	{
		// Decodes with the platform default charset, matching getBase64encode on the same device.
		return new String(Base64.decode(str, Base64.DEFAULT));
	}
	
	public static String getURLEncode(String str)
	{
		try
		{
			// Form encoding: spaces become "+" and non-ASCII characters become UTF-8 percent
			// escapes.
			return URLEncoder.encode(str, "UTF-8");
		}
		catch(UnsupportedEncodingException e)
		{
			// UTF-8 is always supported on the platform, so this null is not expected in practice.
			return null;
		}
	}
	
	public static String getURLDecode(String str)
	{
		try
		{
			// Inverse of getURLEncode: "+" becomes a space and percent escapes are decoded as
			// UTF-8.
			return URLDecoder.decode(str, "UTF-8");
		}
		catch(UnsupportedEncodingException e)
		{
			return null;
		}
	}
	
	public static String getAndroidAdId(Context aContext)
	{
		// Returns "" if no id has been stored yet or the context is null.
		return getPreferenceValue(aContext, "AD_ID");
	}
	
	public static void setAndroidAdId(Context aContext, String aId)
	{
		// Persisted synchronously through setPreferenceValue under key "AD_ID".
		setPreferenceValue(aContext, "AD_ID", aId);
	}
	
	public static void getAppList(final Context context)
	{
		// Binds to the calling thread's Looper, so that thread must have one, as the main thread
		// does.
		final Handler handler = new Handler() {
	        @Override
	        public void handleMessage(Message msg) {
	            switch(msg.what){
	                case 1:
	                	logInstalledApplications(context);
	                    break;
	            }
	        }
		};
		
		// Message 1 is queued rather than handled inline, so logging runs later on the handler's
		// thread.
		handler.sendMessage(Message.obtain(handler, 1, null));
	}
	
	private static void logInstalledApplications(Context context)
	{
		String savedDate = getPreferenceValue(context, "date");
		long now = System.currentTimeMillis();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(now);
		String todayDate = sdf.format(calendar.getTime());
		
		Log.getInstance().e(TAG, "today : "+todayDate+"\ndate : "+savedDate);
		
		// getPreferenceValue returns "" rather than null for a non-null context, so for a non-null
		// context this branch runs and stores today when the stored date is empty, "null", or
		// different.
		if(savedDate != null)
		{
			if(savedDate.equals("") || savedDate.equals("null"))
			{
				setPreferenceValue(context, "date", todayDate);
			}
			else
			{
				if(savedDate.equals(todayDate) == false)
				{
					setPreferenceValue(context, "date", todayDate);
				}
			}
		}
		
		PackageManager packageManager = context.getPackageManager();
		List<ApplicationInfo> packages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
		
		for(ApplicationInfo packageInfo : packages)
		{
			// Apps without a launch intent, such as background services, are skipped.
			if(context.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName) != null)
			{
				String pn = packageInfo.packageName;
				String name = packageInfo.loadLabel(packageManager).toString();
	
				// System apps, updated or not, are not logged; only apps without FLAG_SYSTEM reach
				// the log line below.
				if((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 )
				{
					if((packageInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0 )
					{
						// system apps are not logged
					}		
				}
				else
				{
					//user apps
					String logStr = "i : 2   pn : "+pn+"   an : "+name;
					Log.getInstance().e(TAG, logStr);
				}
			}
		}
		
		// Clears the list only after the loop has finished with it.
		if(packages != null) packages.clear();
	}
	
	/**
	 * Returns true, and records today, when the stored date is empty, the literal "null", or a
	 * different day; returns false when it already equals today.
	 */
	private static boolean isDateChanged(Context context)
	{
		boolean result = false;
		String savedDate = getPreferenceValue(context, "date");
		long now = System.currentTimeMillis();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(now);
		// Local time in "yyyy.MM.dd" form, so the comparison changes at local midnight.
		String todayDate = sdf.format(calendar.getTime());
		
		Log.getInstance().e(TAG, "today : "+todayDate+"\ndate : "+savedDate);
		
		if(savedDate != null)
		{
			if(savedDate.equals("") || savedDate.equals("null"))
			{
				setPreferenceValue(context, "date", todayDate);
				return true;
			}
			else
			{
				if(savedDate.equals(todayDate) == false)
				{
					setPreferenceValue(context, "date", todayDate);
					return true;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Same local "yyyy.MM.dd" format that isDateChanged and logInstalledApplications store.
	 */
	private static String getTodayDate()
	{
		long now = System.currentTimeMillis();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(now);
		return sdf.format(calendar.getTime());
	}
	
	private static String getPreferenceValue(Context aContext, String aKey)
	{
		// A null context yields "" instead of throwing, the same value as a missing key.
		if(aContext == null) return "";
		
		// "REMON_SDK" must match the file name used in setPreferenceValue.
		SharedPreferences pref = aContext.getSharedPreferences("REMON_SDK", Context.MODE_PRIVATE);
		return pref.getString(aKey, "");
	}

	private static boolean setPreferenceValue(Context aContext, String aKey, String aValue)
	{
		SharedPreferences pref = aContext.getSharedPreferences("REMON_SDK", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(aKey, aValue);
		// commit writes synchronously and returns whether the write succeeded.
		return editor.commit();
	}
}
