/*
 * Shows a web page in a fragment, loaded with a token query parameter, and routes the page's
 * dialogs, pop-up windows and app links through Android. The WebViewClient shows a progress
 * indicator during page loads, closes the screen on URLs ending in "close", and turns "intent" and
 * "market" resource URLs into activity launches. The WebChromeClient shows JavaScript alerts as
 * toasts and confirms through the shared alert dialog, keeping the pending JsResult in a field
 * until a button is clicked. Pop-up windows become child WebViews in the same parent layout, and
 * back presses walk web history before returning to the member list.
 */
package net.pelvador.act.shop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.pelvador.R;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsUtil;
import net.pelvador.obj.NonLeakingWebView;
import net.pelvador.obj.TomsAlert;
import net.pelvador.obj.TomsFragment;

public class BigDeal extends TomsFragment {
	private final String LIST_URL = "https://www.deal.example";
	private String LIST_PARAMS;
	
	private NonLeakingWebView webview;
	private RelativeLayout parentView;
	
	@Override
	public void onCreateView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.deal, container, true);
		setTitle(R.string.title_deal);
		alert = new TomsAlert(activity);
		alert.setOnPositiveListener(click);
		alert.setOnNegativeListener(click);
		
		webview = (NonLeakingWebView) view.findViewById(R.id.webview);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webview.getSettings().setDomStorageEnabled(true);
		webview.getSettings().setSupportMultipleWindows(true);
		webview.setWebViewClient(client);
		webview.setWebChromeClient(client2);
		// Kept so onCreateWindow can add pop-up WebViews beside this one and onCloseWindow can
		// remove them.
		parentView = (RelativeLayout)webview.getParent();
		
		// Read when the view is created, so the loaded URL becomes LIST_URL followed by "?TOKEN="
		// and the current token.
		LIST_PARAMS = "TOKEN=" + TomsManager.WEB_TOKEN;
		log(".onCreateView");
		webview.loadUrl(LIST_URL + "?" + LIST_PARAMS);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (alert != null) alert.dismiss();
		dismissProgress();
		webview.clearCache(true);
		webview.destroy();
	}
	
	@Override
	public void finish() {
		activity.goMenu("MemberList");
	}
	
	@Override
	public boolean onBackPressed() {
		WebBackForwardList list = webview.copyBackForwardList();
		log(".onBackPressed : " + list.getCurrentIndex()); 
		// Index 0 is the first page in history, so there is nothing to go back to and the screen
		// leaves instead; both branches return true, so the back event is always consumed here.
		if (list.getCurrentIndex() < 1) {
			finish();
		} else {
			webview.goBack();
		}
		return true;
	}
	
	private TomsAlert alert;
	/**
	 * Holds the confirm that the dialog is answering; each new onJsConfirm replaces it before the
	 * dialog is shown.
	 */
	private JsResult confirmResult;
	private View.OnClickListener click = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch(view.getId()) {
			case R.id.alert_ok:
				if (confirmResult != null) confirmResult.confirm();
				break;
			case R.id.alert_cancel:
				if (confirmResult != null) confirmResult.cancel();
				break;
			}
			// Runs for every click, so the dialog closes even for ids other than ok and cancel.
			alert.dismiss();
		}
	};
	
	private WebChromeClient client2 = new WebChromeClient() {
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			toast(message);
			// Confirmed at once so the page's script continues without waiting for the user.
			result.confirm();
			return true;
		}
		@Override
		public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
			alert.setMessage(message);
			confirmResult = result;
			alert.show();
			return true;
		}
		
		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message message) {
			WebView.HitTestResult hr = view.getHitTestResult();
			String resultUrl = hr.getExtra();
			log(".onCreateWindow : " + resultUrl + ", " + hr.getType());
			NonLeakingWebView newView = new NonLeakingWebView(activity);
			newView.setWebChromeClient(client2);
			newView.setWebViewClient(client);
			// A null hit-test extra means no link URL was found; only then does the new view get
			// JavaScript and multi-window settings, otherwise it keeps the defaults.
			if (resultUrl == null) {// web
				WebSettings ws = newView.getSettings();
				ws.setJavaScriptEnabled(true);
				ws.setJavaScriptCanOpenWindowsAutomatically(true);
				ws.setSupportMultipleWindows(true);
				// Plugin state is only set below API 18.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
					ws.setPluginState(WebSettings.PluginState.ON);
				}
			}
			parentView.addView(newView);
			// The new view is handed back through the message's transport, and sending the message
			// lets the opener WebView load the pop-up into it.
			WebView.WebViewTransport transport = (WebView.WebViewTransport)message.obj; 
			transport.setWebView(newView);
			message.sendToTarget();
			return true;
		}
		
		@Override
		public void onCloseWindow(WebView window) {
			super.onCloseWindow(window);
			parentView.removeView(window);
			window.destroy();
		}
	};

	private WebViewClient client = new WebViewClient() {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			showProgress();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			dismissProgress();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			log(".onReceivedError : " + failingUrl);
			super.onReceivedError(view, errorCode, description, failingUrl);
			dismissProgress();
			// Intent and market URLs are handled in onLoadResource, so their load errors produce
			// no toast.
			if (!failingUrl.startsWith("intent") &&
				!failingUrl.startsWith("market")) {
				toast(errorCode + " : " + description);
			}
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			log(".shouldOverrideUrlLoading : url=" + url);
			// For example a URL ending in "/Close" lowercases to end with "close", so the screen
			// leaves and returning true stops the WebView from loading it.
			if (url.toLowerCase().endsWith("close")) {
				finish();
				return true;
			}
			return false;
		}
		
		@Override
		public void onLoadResource(WebView view, String url) {
			try {
				if (url.startsWith("intent")) {
					log(".onLoadResource : " + url);
					String pkg = "";
					Pattern p = Pattern.compile("package=([^;]+)");
					Matcher match = p.matcher(url);
					if (match.find()) pkg = match.group(1);
					try {
						Intent in = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
						in.addCategory(Intent.CATEGORY_BROWSABLE);
						// Clears any component and selector parsed from the URI, so the intent is
						// matched only by its action, data and categories.
						in.setComponent(null);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
							in.setSelector(null);
						}
						if (TomsUtil.installed(context, pkg)) {
							activity.startActivity(in);
						} else {
							// Forces the catch below, which also handles URIs that fail to parse,
							// so both cases open the store page for the package.
							throw new Exception();
						}
					} catch(Exception e) {
						// app not installed or intent unparsable: open its store page
						log(".onLoadResource : package=" + pkg);
						Intent it = new Intent(Intent.ACTION_VIEW);
						it.setData(Uri.parse("market://details?id=" + pkg));
						startActivity(it);
					}
					// Stops the page load after either launch path.
					view.stopLoading();
				} else if (url.startsWith("market")) {
					log(".onLoadResource : " + url);
					view.stopLoading();
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					startActivity(intent);
				} else {
					super.onLoadResource(view, url);
				}
			} catch(Exception e){
				// Any failure here, including a failed store launch, is only logged.
				log(".onLoadResource", e);
			}
		}
		
	};
}
