package net.pelvador.obj;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import net.pelvador.app.TomsLog;
import net.pelvador.app.TomsManager;

/**
 * WebView that releases itself once it leaves the window, so a closed screen or popup window does
 * not keep its activity alive through the page. It keeps the activity context, which JavaScript
 * dialogs and new windows need.
 */
public class NonLeakingWebView extends WebView {

	public NonLeakingWebView(Context context) {
		super(context);
	}

	public NonLeakingWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		log(".onDetachedFromWindow");
		try {
			stopLoading();
			removeAllViews();
			destroy();
		} catch (Exception e) {
			TomsLog.log(this, ".onDetachedFromWindow", e);
		}
	}

	private void log(String str) {
		if (TomsManager.showLogs) {
			TomsLog.log(this, str);
		}
	}
}
