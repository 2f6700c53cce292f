/*
 * Activity that inflates a shopping view from an external SDK into the swa container, and closes
 * through onBackPressed on any click routed to onClick.
 */
package net.pelvador.act.ad;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.co.garridor.sdk.api.GarriDor;

import net.pelvador.R;
import net.pelvador.act.Main;
import net.pelvador.obj.TomsActivity;

public class InterstitialSWAShopping extends TomsActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ad_swa_shopping);
		
		// Add the shopping view
		LinearLayout swa = (LinearLayout) findViewById(R.id.swa);
		View currentview = null;
		currentview = GarriDor.getShoppingView(this);
		swa.addView(currentview);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Main.passcodeLock = false;
	}

	/**
	 * Every click that reaches here acts like the back key, whatever view sent it.
	 */
	public void onClick(View v) {
		onBackPressed();
	}
	
}
