/*
 * Handles page events for an HTML ad's WebView. Links starting with http or https are opened
 * outside the ad through RemonUtil.Landing instead of inside the WebView. When the page finishes
 * loading, it marks the current ad as HTML and calls showAd, so the ad appears only after its page
 * has rendered.
 */
package kr.co.priretec.remonsdk;

import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import kr.co.priretec.remonsdk.util.Log;
import kr.co.priretec.remonsdk.util.RemonUtil;

	class HtmlAdWebViewClient extends WebViewClient {
		
		private NetworkHandler owner = null;
		
		HtmlAdWebViewClient(NetworkHandler o) {
			super();
			owner = o;
		}
    		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			Log.getInstance().d(AdView.TAG, "shouldOverrideUrlLoading");
    			 
			boolean result = false;
			// Returning true stops the WebView from loading the link itself; other schemes return
			// false and are left to the WebView.
			if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {    	
				Log.getInstance().d(AdView.TAG, "WebView Url : " + url);

				//SDK 샘플 앱 체크
				if(owner.adView.context.getPackageName().equals("kr.co.priretec.remontest")) {
					Toast.makeText(owner.adView.context, "Sample App 은 Adsvendor 페이지로 이동 합니다.", Toast.LENGTH_SHORT).show();
					url = "http://m.adsvendor.example/";
				}
				RemonUtil.Landing(owner.adView.context, url);
				result = true;
			}    //if
    			
			return result;
		}
    		
		@Override
		public void onPageFinished(WebView view, String url) {

			Log.getInstance().d(AdView.TAG, "onPageFinished");
			
			// Must be set before showAd so that displayAd takes the HTML branch.
			owner.adView.nowIsWebView = true;
			try {
				owner.adView.showAd();
			} catch (Exception e) {
				Log.getInstance().e(AdView.TAG, "onPageFinished Exception : " + e.toString());
			}
			
			super.onPageFinished(view, url);
		}
	}
