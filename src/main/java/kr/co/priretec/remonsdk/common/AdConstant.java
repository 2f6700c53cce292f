package kr.co.priretec.remonsdk.common;

import android.graphics.Point;

/**
 * The SDK's states, error codes, types and ad sizes. The sizes are those the ad server names in
 * an item's size element ("WxH"); RemonUtil.AdSizeToType matches a banner against them.
 */
public class AdConstant {

	public static enum ADState {
		AdReady, AdValidCheck, AdWillLoaded, AdRequestSuccess, AdImageRequest, AdImageRequestSuccess,
		AdLoaded, AdReLoaded, AdPause, AdResume, AdStop, AdDetroy, AdError
	}

	public static enum ADErrorCode {
		NO_AD, PERMISSION_DENIED_ERROR, INVALID_PACKAGENAME, INVALID_AD_TYPE, INVALID_AD_URL,
		INVALID_AD_LAYOUT_SMAILL, INVALID_AD_LAYOUT, INVALID_CLIENT_ID, INVALID_CLIENT_ID_OR_PACKAGENAME,
		INVALID_CLIENT_ID_OR_UNSERVICEABLE_SDK_VERSION, INVALID_CONTEXT, NETWORK_ERROR, CONNECTION_ERROR,
		LOAD_AD_ERROR, SHOW_AD_ERROR, ACTIVITIES_IS_NOT_VAILD, INVALID_ANDROID_VERSION
	}

	public static enum ADType {
		SQUARE, INTERSTITIAL, RECTANGLE, FLOATING, INLINE
	}

	/** Which server AdURL.getUrl builds the request for. */
	public static enum AccountType {
		RSENSE_AD, ADV, ADE, ADS, CLICK
	}

	public static enum AnimationType {
		FADE, SLIDE_LTOR, SLIDE_RTOL, SLIDE_TTOB, SLIDE_BTOT
	}

	/** TEL dials the landing, ELSE opens it. */
	public static enum LandingType {
		TEL, ELSE
	}

	// Ad sizes in dp, width x height
	public static final Point AdSize_SQUARE = new Point(250, 250);
	public static final Point AdSize_INTERSTITIAL = new Point(320, 480);
	public static final Point AdSize_RECTANGLE = new Point(300, 250);
	public static final Point AdSize_RECTANGLE_OLD = new Point(320, 250);
	public static final Point AdSize_FLOATING = new Point(320, 320);
	public static final Point AdSize_INLINE = new Point(320, 50);
}
