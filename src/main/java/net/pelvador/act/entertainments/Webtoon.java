/*
 * Shows a web page in a NonLeakingWebView with JavaScript and multiple windows enabled, loading
 * the list address with the app's web token as a query parameter. Page alerts appear as toasts,
 * and page confirms open a TomsAlert whose OK and Cancel buttons resolve the stored JsResult. The
 * WebViewClient shows progress while a page loads and dismisses it when the page finishes or
 * fails. Back moves through the page history and leaves for the MemberList menu from the first
 * entry.
 */
package net.pelvador.act.entertainments;

import android.graphics.Bitmap;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.pelvador.R;
import net.pelvador.app.TomsManager;
import net.pelvador.obj.NonLeakingWebView;
import net.pelvador.obj.TomsAlert;
import net.pelvador.obj.TomsFragment;

public class Webtoon extends TomsFragment {
	
	private final String LIST_URL = "https://img.toonhost.example/toon/";
	private NonLeakingWebView webview;
	/**
	 * Built in onCreateView, where the current WEB_TOKEN is read.
	 */
	private String LIST_PARAMS;
	
	private WebChromeClient client2 = new WebChromeClient() {
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			toast(message);
			// Confirming at once lets the page's script continue; the message only appears as a
			// toast.
			result.confirm();
			return true;
		}
		
		@Override
		public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
			alert.setMessage(message);
			// The pending result is kept until the user taps OK or Cancel, which are handled in
			// click.
			confirmResult = result;
			alert.show();
			return true;
		}
		
		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
			final WebView.HitTestResult hr = view.getHitTestResult();
			final String data = hr.getExtra();
			log(".onCreateWindow : " + data   + ", " + hr.getType());
			
			// A new-window request is met by giving the WebView a fresh WebView through the
			// transport in resultMsg. sendToTarget hands it back to the opener.
			WebView newWebView = new WebView(activity);
        	WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        	transport.setWebView(newWebView);
        	resultMsg.sendToTarget();

			return true;
		}
	};
	
	private TomsAlert alert;
	private JsResult confirmResult;
	private View.OnClickListener click = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.alert_ok :
				if (confirmResult != null)
					confirmResult.confirm();
				break;
			case R.id.alert_cancel :
				if (confirmResult != null)
					confirmResult.cancel();
				break;
			}
			// The dialog closes for either button. With no pending result, only the dialog closes.
			alert.dismiss();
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
			super.onReceivedError(view, errorCode, description, failingUrl);
			dismissProgress();
			// The failure is shown to the user as its error code and description.
			toast(errorCode + " : " + description);
		}
	};

	
	@Override
	public void onCreateView(LayoutInflater inflater, ViewGroup save) {
		View v = inflater.inflate(R.layout.webtoon, save, true);
		
		setTitle(R.string.title_webtoon);
		alert = new TomsAlert(activity);
		alert.setOnPositiveListener(click);
		alert.setOnNegativeListener(click);
		webview = (NonLeakingWebView)v.findViewById(R.id.webview);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setSupportMultipleWindows(true);
		webview.setWebViewClient(client);
		webview.setWebChromeClient(client2);
		
		LIST_PARAMS = "TOKEN="+TomsManager.WEB_TOKEN;
		log(".onCreateView");
		// The request takes the form LIST_URL?TOKEN=<token>.
		webview.loadUrl(LIST_URL + "?" + LIST_PARAMS);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (alert != null)
			alert.dismiss();
		dismissProgress();
		// Passing true clears disk files as well as the in-memory cache.
		webview.clearCache(true);
	}

	@Override
	public boolean onBackPressed() {
		WebBackForwardList list = webview.copyBackForwardList();
		final int idx = list.getCurrentIndex();	//make sure that first page index number is '0'
		log(".onBackPressed : " + idx);
		// Index 0 is the first loaded page. From there, back leaves for the MemberList menu;
		// otherwise the WebView steps back one page. Returning true marks the back press as
		// handled in every case.
		if (idx < 1)
			activity.goMenu("MemberList");
		else
			webview.goBack();
		return true;
	}
}
