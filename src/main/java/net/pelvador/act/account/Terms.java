/*
 * Shows the page named by the "url" extra in a zoomable WebView and applies the passcode lock when
 * the screen returns from the background. passcodeLock is cleared on create and on pause and set
 * from the manager's setting on stop. So only a resume after the screen was stopped, while signed
 * in, can show the lock.
 */
package net.pelvador.act.account;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import net.pelvador.R;
import net.pelvador.app.TomsManager;
import net.pelvador.obj.TomsActivity;

public class Terms extends TomsActivity {
	private WebView web;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_about_terms);
		
		// The first resume after creation never shows the lock.
		passcodeLock = false;

		web = (WebView)findViewById(R.id.web);
        WebSettings settings = web.getSettings();
        settings.setSupportMultipleWindows(true);
        settings.setSupportZoom(true);        
        settings.setBuiltInZoomControls(true);

        Bundle args = getIntent().getExtras();
		if (args != null && args.containsKey("url")) {         
	        // The extra must be a parcelable Uri; other extras leave the page blank.
	        Uri url = (Uri)args.getParcelable("url");
	        web.loadUrl(url.toString());
		}
	}
	
	@Override
	protected void onResume() {
	    // The lock check runs before super.onResume.
	    if (TomsManager.signedIn()) {
			if (passcodeLock) { // is setting session to lock
				showPasscodeLock();
			}            
	    }
	    super.onResume();
	}

	@Override
	protected void onPause() {
		passcodeLock = false;
		super.onPause();
	}

	@Override
	protected void onStop() {
		log(".onStop");
		passcodeLock = TomsManager.passcodeLock;
		super.onStop();
	}
}
