/*
 * Shows an agreement page in a WebView above a confirmation line and two buttons, and hands the
 * user's choice back to the activity that started it. onCreate builds the whole view tree in code.
 * Each way out, either button or Back, puts AgreeFlag "Y" or "N" on the launching intent and
 * returns it with RESULT_OK. An inner WebViewClient keeps the WebView on the agreement page. When
 * the activity stops while finishing, onStop detaches and drops the views held in its fields; a
 * stop without finishing leaves them in place.
 */
package kr.co.priretec.remonsdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import kr.co.priretec.remonsdk.util.Log;

public class AgreeActivity extends Activity {

    private static final String TAG = AgreeActivity.class.getSimpleName();
    private LinearLayout rootLayout = null;
    private LinearLayout buttonLayout = null;
    private TextView agreeText = null;
    private WebView webView = null;
    private Button agreeButton = null;
    private Button disagreeButton = null;
    /**
     * The only page the WebView shows: onCreate loads it and the client reloads it on any
     * navigation. onStop sets it to null once the activity is finishing.
     */
    private String agreementUrl = "http://www.adnetwork.example/sdk/info/agreement_txt.html";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView below, because window features can't be requested once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Lets the page appear over the lock screen, wake the display, dismiss the keyguard and
        // keep the screen on while it is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // Every view is created in code and kept in a field, so that onStop can take the tree
        // apart later.
        rootLayout = new LinearLayout(AgreeActivity.this);
        agreeText = new TextView(AgreeActivity.this);
        buttonLayout = new LinearLayout(AgreeActivity.this);
        webView = new WebView(this);
        agreeButton = new Button(AgreeActivity.this);
        disagreeButton = new Button(AgreeActivity.this);
        
        // Both buttons use width FILL_PARENT with weight 1 inside the horizontal row, so they
        // split the row into two equal halves.
        LayoutParams buttonParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);

        agreeButton.setLayoutParams(buttonParams);
        disagreeButton.setLayoutParams(buttonParams);

        agreeButton.setText("동의");
        disagreeButton.setText("동의안함");

        agreeButton.setTextSize(12f);
        disagreeButton.setTextSize(12f);

        rootLayout.setOrientation(LinearLayout.VERTICAL);

        agreeText.setGravity(Gravity.CENTER);
        agreeText.setText("약관 내용에 동의 합니다.");

        buttonLayout.setGravity(Gravity.CENTER);
        buttonLayout.setPadding(2, 0, 2, 0);
        buttonLayout.setBackgroundColor(Color.RED);

        // Every child of the vertical root asks for the full height, so LinearLayout hands out the
        // negative leftover by weight, and the larger weight ends up smaller. For a height H, each
        // child starts at H and the leftover is H − 3H = −2H. The WebView (weight 1) gets H −
        // 2H/15 = 13H/15, and the text and the button row (weight 7 each) get H − 14H/15 = H/15
        // each.
        LayoutParams webViewParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1.0f);
        
        webView.setLayoutParams(webViewParams);

        LayoutParams contentParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 7.0f);
        // One LayoutParams instance serves both the text and the button row, so changing it
        // changes both.
        agreeText.setLayoutParams(contentParams);
        buttonLayout.setLayoutParams(contentParams);
        rootLayout.setBackgroundColor(Color.WHITE);
        // This white replaces the red set a few lines earlier, so the row's final background is
        // white.
        buttonLayout.setBackgroundColor(Color.WHITE);

        buttonLayout.addView(agreeButton);
        buttonLayout.addView(disagreeButton);

        // The order of the addView calls sets the top-to-bottom order: page, then confirmation
        // text, then buttons.
        rootLayout.addView(webView);
        rootLayout.addView(agreeText);
        rootLayout.addView(buttonLayout);

        setContentView(rootLayout);
        
        webView.loadUrl(agreementUrl);
        
        // The client stops the WebView from following links, so the only thing the user can read
        // here is the agreement page.
        MyWebViewClient client = new MyWebViewClient();
        webView.setWebViewClient(client);

        agreeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Reusing the launching intent returns the caller's own extras along with
                // AgreeFlag. -1 is RESULT_OK, so both answers arrive as success and the caller
                // must read AgreeFlag to tell them apart.
                Intent result = getIntent();
                result.putExtra("AgreeFlag", "Y");
                setResult(-1, result);
                finish();
            }
        });

        disagreeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Same as the agree button but with "N"; declining also returns RESULT_OK.
                Intent result = getIntent();
                result.putExtra("AgreeFlag", "N");
                setResult(-1, result);
                finish();
            }
        });
    }

    /**
     * Builds the same screen as onCreate with freshly created views, so calling it replaces the
     * current content view with a new tree whose new WebView loads the agreement again.
     */
    private void buildLayout() {
        rootLayout = new LinearLayout(AgreeActivity.this);
        agreeText = new TextView(AgreeActivity.this);
        buttonLayout = new LinearLayout(AgreeActivity.this);
        webView = new WebView(this);
        agreeButton = new Button(AgreeActivity.this);
        disagreeButton = new Button(AgreeActivity.this);
        
        LayoutParams buttonParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);

        agreeButton.setLayoutParams(buttonParams);
        disagreeButton.setLayoutParams(buttonParams);

        agreeButton.setText("동의");
        disagreeButton.setText("동의안함");

        agreeButton.setTextSize(12f);
        disagreeButton.setTextSize(12f);

        rootLayout.setOrientation(LinearLayout.VERTICAL);

        agreeText.setGravity(Gravity.CENTER);
        agreeText.setText("약관 내용에 동의 합니다.");

        buttonLayout.setGravity(Gravity.CENTER);
        buttonLayout.setPadding(2, 0, 2, 0);
        buttonLayout.setBackgroundColor(Color.RED);

        LayoutParams webViewParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1.0f);
        
        webView.setLayoutParams(webViewParams);

        LayoutParams contentParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 7.0f);
        agreeText.setLayoutParams(contentParams);
        buttonLayout.setLayoutParams(contentParams);
        rootLayout.setBackgroundColor(Color.WHITE);
        buttonLayout.setBackgroundColor(Color.WHITE);

        buttonLayout.addView(agreeButton);
        buttonLayout.addView(disagreeButton);

        rootLayout.addView(webView);
        rootLayout.addView(agreeText);
        rootLayout.addView(buttonLayout);

        setContentView(rootLayout);
        
        webView.loadUrl(agreementUrl);
        
        MyWebViewClient client = new MyWebViewClient();
        webView.setWebViewClient(client);

        agreeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent result = getIntent();
                result.putExtra("AgreeFlag", "Y");
                setResult(-1, result);
                finish();
            }
        });

        disagreeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent result = getIntent();
                result.putExtra("AgreeFlag", "N");
                setResult(-1, result);
                finish();
            }
        });
    }
    
    /**
     * Configures and shows the views already held in the fields without creating any. Every view
     * field must therefore be non-null, and each view must have no parent yet, because addView
     * throws IllegalStateException for a child that already has one, as it would after onCreate.
     */
    private void applyLayout() {

        LayoutParams buttonParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);

        agreeButton.setLayoutParams(buttonParams);
        disagreeButton.setLayoutParams(buttonParams);

        agreeButton.setText("동의");
        disagreeButton.setText("동의안함");

        agreeButton.setTextSize(12f);
        disagreeButton.setTextSize(12f);

        rootLayout.setOrientation(LinearLayout.VERTICAL);

        agreeText.setGravity(Gravity.CENTER);
        agreeText.setText("약관 내용에 동의 합니다.");

        buttonLayout.setGravity(Gravity.CENTER);
        buttonLayout.setPadding(2, 0, 2, 0);
        buttonLayout.setBackgroundColor(Color.RED);

        LayoutParams webViewParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1.0f);
        
        webView.setLayoutParams(webViewParams);

        LayoutParams contentParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 7.0f);
        agreeText.setLayoutParams(contentParams);
        buttonLayout.setLayoutParams(contentParams);
        rootLayout.setBackgroundColor(Color.WHITE);
        buttonLayout.setBackgroundColor(Color.WHITE);

        buttonLayout.addView(agreeButton);
        buttonLayout.addView(disagreeButton);

        rootLayout.addView(webView);
        rootLayout.addView(agreeText);
        rootLayout.addView(buttonLayout);

        setContentView(rootLayout);
        
        webView.loadUrl(agreementUrl);
        
        MyWebViewClient client = new MyWebViewClient();
        webView.setWebViewClient(client);

        agreeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent result = getIntent();
                result.putExtra("AgreeFlag", "Y");
                setResult(-1, result);
                finish();
            }
        });

        disagreeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent result = getIntent();
                result.putExtra("AgreeFlag", "N");
                setResult(-1, result);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back counts as declining. The "N" result is set before super.onBackPressed finishes the
        // activity, so it is in place when the result is delivered.
        Intent result = getIntent();
        result.putExtra("AgreeFlag", "N");
        setResult(-1, result);
        super.onBackPressed();
    }
    
    /**
     * A non-static inner class, so each client is tied to one AgreeActivity and reads that
     * activity's webView and agreementUrl fields directly.
     */
    public class MyWebViewClient extends WebViewClient {

        /**
         * The same object as AgreeActivity.this, kept in a field for use in the override below.
         */
        private AgreeActivity activity = null;

        public MyWebViewClient() {
            super();
            activity = AgreeActivity.this;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Any navigation is redirected back to the agreement page
            activity.webView.loadUrl(activity.agreementUrl);
            // Returning true tells the WebView that the host handled the request, so the WebView
            // does not load the clicked URL itself.
            return true;
        } 
    }
    
    @SuppressWarnings("deprecation")
    @Override
    protected void onDestroy() {
        // Only logs; the views are released in onStop, not here.
        Log.getInstance().i(TAG, "---------- AgreeActivity onDestroy ----------");

        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onStop() {
        Log.getInstance().i(TAG, "---------- AgreeActivity onStop ----------");

        // A screen left for a while comes back as it was; its views are released once it finishes.
        if (!isFinishing()) {
            super.onStop();
            return;
        }
        
        // The buttons are taken out of the row while buttonLayout is still set; the row itself is
        // removed and nulled in the rootLayout block below.
        if(buttonLayout != null) {
            // setBackground exists only from API 16 (JELLY_BEAN). Older devices use the deprecated
            // setBackgroundDrawable, which is why the deprecation warning is suppressed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
                buttonLayout.setBackground(null);
             else 
                buttonLayout.setBackgroundDrawable(null);
            
            if(agreeButton != null) {
                // Clearing the listener drops the anonymous listener object, which holds a
                // reference to the activity.
                agreeButton.setOnClickListener(null);
                agreeButton.setText(null);
                buttonLayout.removeView(agreeButton);
                agreeButton = null;
            }

            if(disagreeButton != null) {
                disagreeButton.setOnClickListener(null);
                disagreeButton.setText(null);
                buttonLayout.removeView(disagreeButton);
                disagreeButton = null;
            }
        }

        // The text view only loses its background and text here; it is removed from the root and
        // nulled further down.
        if(agreeText != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
                agreeText.setBackground(null);
             else 
                agreeText.setBackgroundDrawable(null);
            
            agreeText.setText(null);
        }

        // buttonLayout and agreeText are nulled only inside this block, so if rootLayout were
        // already null, both fields would keep their views.
        if(rootLayout != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
                rootLayout.setBackground(null);
             else 
                rootLayout.setBackgroundDrawable(null);
            
            rootLayout.removeView(buttonLayout);
            buttonLayout = null;
            rootLayout.removeView(agreeText);
            agreeText = null;
            if(webView != null) {
                rootLayout.removeView(webView);
                webView = null;
            }
        }
        
        rootLayout = null;

        agreementUrl = null;
        // In the finishing path, super.onStop runs last, after all views are released.
        super.onStop();
    }
    
    @SuppressWarnings("deprecation")
    @Override
    protected void finalize() throws Throwable {
        // Runs only when the garbage collector reclaims the activity, so this log line shows that
        // the instance was no longer referenced.
        Log.getInstance().i(TAG, "---------- AgreeActivity finalize ----------");
        super.finalize();
    }
}
