/*
 * Activity that shows one image picked from AdManager.PELVADOR_ADS by the number in
 * AdManager.POPUP_AD. Tapping the image opens that entry's key as a URI and closes the screen. The
 * close view only finishes.
 */
package net.pelvador.act.ad;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import net.pelvador.R;
import net.pelvador.act.Main;
import net.pelvador.ad.AdManager;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsSettings;
import net.pelvador.obj.PhotoView;
import net.pelvador.obj.TomsActivity;

public class InterstitialPelvador extends TomsActivity {

	// UI References
	PhotoView img;
	
	//vars
	int index;
	String keys[];
	
	// common
	TomsSettings settings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ad_interstitial);
		settings = new TomsSettings(this);

		img = (PhotoView) findViewById(R.id.ad1);
		keys = new String[AdManager.PELVADOR_ADS.size()];
		
		try {
			keys = AdManager.PELVADOR_ADS.keySet().toArray(keys);
			// POPUP_AD must parse to an index inside keys. A bad number or an out-of-range index
			// throws, and the catch finishes the activity. Example: with three entries and "1",
			// the second key in the key set's iteration order is chosen. Its map value is loaded
			// as the image, and the key is the URI opened on click.
			index = Integer.parseInt(AdManager.POPUP_AD);
			String key = AdManager.PELVADOR_ADS.get(keys[index]);
			TomsManager.getImageManager().get(key, img, 0, 0);
		} catch (Exception e) {
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Main.passcodeLock = false;
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ad1 :
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(keys[index]));
				startActivity(i);
				finish();
				break;
			case R.id.close :
				finish();
				break;
		}
	}
}
