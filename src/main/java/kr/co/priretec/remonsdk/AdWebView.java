package kr.co.priretec.remonsdk;

import android.content.Context;
import android.webkit.WebView;

/**
 * The WebView that shows an HTML ad, in the banner and in the interstitial.
 */
public class AdWebView extends WebView {

	public AdWebView(Context context) {
		super(context);
	}
}
