/*
 * Shows the notice page from TomsManager.noticeUrl in a JavaScript-enabled WebView that hands
 * http, https and mailto links to other apps and loads any other link in place. The close button
 * just finishes, while the disable button stores an expiry time one day ahead, both in the saved
 * settings and in TomsManager, before finishing.
 */
package net.pelvador.act;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.pelvador.R;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsSettings;
import net.pelvador.obj.TomsActivity;

public class Notice extends TomsActivity {
	WebView web;
	TomsSettings settings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notice);

		settings = new TomsSettings(this);
		web = (WebView)findViewById(R.id.notice);
		web.setWebViewClient(client);
		web.getSettings().setJavaScriptEnabled(true);
		web.getSettings().setSupportMultipleWindows(false);
		web.loadUrl(TomsManager.noticeUrl);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clears Main's passcode lock flag whenever this screen is paused.
		Main.passcodeLock = false;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.notice_close:
			finish();
			break;

		case R.id.notice_disable:
			long expireTime = System.currentTimeMillis() + 86400000L; // after 1 day
			settings.set(TomsSettings.SettingKey.NoticeExpireTime, expireTime);
			TomsManager.noticeExpireTime = expireTime;
			finish();
			break;
		}
	}

	WebViewClient client = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			log(".shouldOverrideUrlLoading : "+ url);

			// The "http" prefix matches both http and https. Only the mailto branch catches a
			// missing handler.
			if (url.toLowerCase().startsWith("http")) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				startActivity(intent);
			} else if (url.toLowerCase().startsWith("mailto")) {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					log(".shouldOverrideUrlLoading : no activity for "+ url);
				}
			} else {
				view.loadUrl(url);
			}
			
			// Returning true means the WebView itself never follows the link; every branch above
			// decides where it goes.
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Ends the progress indicator once a page has loaded.
			dismissProgress();
		}
	};
}
