/*
 * Routes navigation from the HTML ad and reports when the ad page has loaded. http and https links
 * open outside the web view through an ACTION_VIEW intent. When the host app has one fixed package
 * name, it first shows a toast and swaps the link for a fixed sample URL. Any other scheme, or a
 * null URL, is left to the web view. A finished page starts auto close and reports AdLoaded on the
 * activity.
 */
package kr.co.priretec.remonsdk;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import kr.co.priretec.remonsdk.common.AdConstant;
import kr.co.priretec.remonsdk.util.Log;

class AdActivityWebViewClient extends WebViewClient {
    private AdActivity activity;

    AdActivityWebViewClient(AdActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        boolean handled;
        // Returning false lets the web view load the URL itself; this applies to null URLs and to
        // every scheme except http and https.
        if ((url == null) || (!url.startsWith("http://") && !url.startsWith("https://"))) {
            handled = false;
        } else {
            Log.getInstance().d(AdActivity.TAG, "WebView Url : " + url);
            if (this.activity.getPackageName().equals("kr.co.priretec.remontest")) {
                Toast.makeText(this.activity, "Sample App \uc740 AdSample \ud398\uc774\uc9c0\ub85c \uc774\ub3d9 \ud569\ub2c8\ub2e4.", Toast.LENGTH_SHORT).show();
                url = "http://m.adsample.example/";
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Required because the intent starts a separate app's activity and opens it in a new
            // task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.activity.startActivity(intent);
            // Returning true stops the web view from also navigating to the link.
            handled = true;
        }
        return handled;
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
        // Every finished page load, including redirects, calls this, so auto close can be
        // scheduled more than once.
        this.activity.scheduleAutoClose();
        this.activity.updateState(AdConstant.ADState.AdLoaded);
        super.onPageFinished(view, url);
    }
}
