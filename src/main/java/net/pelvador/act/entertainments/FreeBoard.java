/*
 * Shows a web board in a WebView and connects the page to native UI: JavaScript alerts, confirms,
 * new windows, file uploads and two custom link types. The page URL carries the app's web token. A
 * JavaScript confirm is held in confirmResult until the TomsAlert click listener confirms or
 * cancels it. Upload callbacks are held in fileCallback or filesCallback while a picker activity
 * runs under REQUEST_PHOTO; onActivityResult answers the held callback and clears both. The back
 * button walks the WebView history and leaves for the member list menu from the first page.
 */
package net.pelvador.act.entertainments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.pelvador.R;
import net.pelvador.app.TomsManager;
import net.pelvador.obj.NonLeakingWebView;
import net.pelvador.obj.TomsActivity;
import net.pelvador.obj.TomsAlert;
import net.pelvador.obj.TomsFragment;

import org.json.JSONObject;

public class FreeBoard extends TomsFragment {
	
	private final String LIST_URL = "https://www.sample-host.example/appboard/";
	private NonLeakingWebView webview;
	private TomsAlert alert;
	
	private JsResult confirmResult;
	private ValueCallback<Uri> fileCallback;
	private ValueCallback<Uri[]> filesCallback;
	private String LIST_PARAMS;
	
	@Override
	public void onCreateView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.webtoon, container, true);
		setTitle(R.string.title_freeboard);
		
		alert = new TomsAlert(activity);
		alert.setOnPositiveListener(click);
		alert.setOnNegativeListener(click);
		alert.setOnCloseListener(click);
		
		webview = (NonLeakingWebView) view.findViewById(R.id.webview);
		webview.getSettings().setJavaScriptEnabled(true);
		// With multiple windows enabled, links that open a new window go to onCreateWindow instead
		// of loading in this view.
		webview.getSettings().setSupportMultipleWindows(true);
		webview.setWebViewClient(client);
		webview.setWebChromeClient(client2);
		
		// The token is read when the view is built, so a token that changes later is only used
		// after the view is rebuilt.
		LIST_PARAMS = "TOKEN=" + TomsManager.WEB_TOKEN + "&PIL=1";
		log(".onCreateView");
		webview.loadUrl(LIST_URL + "?" + LIST_PARAMS);
	}
	
	/**
	 * Both kinds of upload share REQUEST_PHOTO, so this one branch answers whichever callback is
	 * waiting.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == TomsActivity.REQUEST_PHOTO) {
			// A cancelled pick or an empty result gives null, and the older single-Uri callback
			// still receives it so the page's upload request ends.
			final Uri fileUri = (resultCode == Activity.RESULT_OK && data != null) ? data.getData() : null;
			if (fileCallback != null) {
				fileCallback.onReceiveValue(fileUri);
				
			} else if (filesCallback != null) {
				// parseResult turns the result into a Uri array, or null when the pick did not
				// succeed.
				filesCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
				
			}
			
			// Both callbacks are cleared after use because each may be answered only once, and a
			// later result must not reach a request that is already closed.
			fileCallback = null;
			filesCallback = null;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (alert != null)
			alert.dismiss();
		
		dismissProgress();
		webview.clearCache(true);
	}
	
	@Override
	public boolean onBackPressed() {
		
		WebBackForwardList list = webview.copyBackForwardList();
		log(".onBackPressed : " + list.getCurrentIndex());
		// Index 0 is the first page loaded in this view, so there is no page to go back to and the
		// fragment opens the member list instead. Returning true in both branches means the back
		// press is always consumed here.
		if( list.getCurrentIndex() < 1) {
			activity.goMenu("MemberList");
		} else {
			webview.goBack();
		}
		
		return true;
	}
	
	/**
	 * Turns page dialogs, window requests and file inputs into native actions.
	 */
	private WebChromeClient client2 = new WebChromeClient() {
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			// A JavaScript alert is shown as a toast and confirmed at once, so page script
			// continues without waiting for the user.
			toast(message);
			result.confirm();
			return true;
		}
		
		@Override
		public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
			// The confirm stays open until the click listener calls confirm or cancel on the
			// stored result; returning true tells the WebView the app will answer it.
			alert.setMessage(message);
			confirmResult = result;
			alert.show();
			return true;
		}
		
		@Override
		public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
			// The hit test result is only logged; it plays no part in creating the window.
			WebView.HitTestResult result = view.getHitTestResult();
			String data = result.getExtra();
			log(".onCreateWindow : " + data + ", " + result.getType());
			
			WebView newWebView = new WebView(activity);
			
			// The new WebView is handed back through the transport message, and sendToTarget
			// completes the request. It is not added to any layout or given clients here.
			WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
			transport.setWebView(newWebView);
			resultMsg.sendToTarget();
			
			return true;
		}
		
		// The openFileChooser methods override nothing; older WebView versions call them by name.
		// Every overload stores the single-Uri callback and opens the gallery picker, and the
		// accept type and capture arguments are ignored.
		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			
			// Update message
			fileCallback = uploadMsg;
			
			// Choose image from gallery
			showPhotoPicker();
		}
		
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
			fileCallback = uploadMsg;
			showPhotoPicker();
		}
		
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
			
			openFileChooser(uploadMsg, acceptType);
		}
		
		//for fileChooser
		@Override
		public boolean onShowFileChooser(WebView webView,  ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
			
			// A callback still pending from an earlier request is answered with null before it is
			// replaced, so that request does not stay open.
			if( filesCallback != null) {
				filesCallback.onReceiveValue(null);
				filesCallback = null;
			}
			
			filesCallback = filePathCallback;
			
			// This path uses a GET_CONTENT chooser limited to images, while the older path uses
			// ACTION_PICK. fileChooserParams is ignored.
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("image/*");
			Intent intentRecv = Intent.createChooser(intent, "File Chooser");
			// Returning true promises the WebView that filePathCallback will be answered, which
			// onActivityResult does.
			startActivityForResult(intentRecv, TomsActivity.REQUEST_PHOTO);
			
			return true;
		}
	};
	
	/**
	 * Handles the buttons of the confirm alert and answers the pending JavaScript confirm.
	 */
	private View.OnClickListener click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.alert_ok:
				if(confirmResult != null)
					confirmResult.confirm();
				break;
			case R.id.alert_cancel:
				if(confirmResult != null)
					confirmResult.cancel();
				break;
			// Closing the alert counts as cancel, the same as the cancel button. Each click then
			// dismisses the alert.
			case R.id.alert_close:
				if(confirmResult != null)
					confirmResult.cancel();
				break;
			}
			alert.dismiss();
		}
	};
	
	private WebViewClient client = new WebViewClient() {
		
		// Set on the first loaded resource and never reset, so only the first page gets this early
		// dismissal; later pages rely on onPageFinished.
		boolean flag = false;
		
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
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
			
			log(".onLoadResource : " + url);
			
			if( !flag ) {
				dismissProgress();
				flag = true;
			}
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			dismissProgress();
			toast(errorCode + " : " + description);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			log(".shouldOverrideUrlLoading : " + url);
			// A mailto link is handed to a mail app. If none is installed the failure is only
			// logged.
			if (url.toLowerCase().startsWith("mailto")) {
				// Send email
				Intent shareIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
				try {
					startActivity(shareIntent);
				} catch (ActivityNotFoundException e) {
					log(".shouldOverrideUrlLoading : no mail app");
				}
				// Returning true stops the WebView from trying to load the mailto link itself.
				return true;
				
			} else if (url.toLowerCase().startsWith("wv2ntv")) {
				
				// The page passes a JSON object holding the member id to open
				try {
					String data = url.replace("wv2ntv://", "");
					JSONObject jObj = new JSONObject(data);
					goProfile(jObj.getString("mem"));
				} catch (Exception e) { return false; }
				
				return true;
			} else
				return false;
		}
	};
	
	/**
	 * Gallery picker for the single-Uri callbacks; its result comes back through onActivityResult
	 * under REQUEST_PHOTO.
	 */
	private void showPhotoPicker() {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		startActivityForResult(intent, TomsActivity.REQUEST_PHOTO);
	}

}
