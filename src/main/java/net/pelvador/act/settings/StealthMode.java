/*
 * Lets the user switch stealth and ghost modes on the server. On open it asks for both current
 * modes. Only a successful reply sets modeFlag, which unlocks toggling; until then a tap clears
 * the box and opens the billing screen. A toggle changes the box first and sends the new state,
 * and a failed reply flips the box back. Ghost mode success also updates the current user and asks
 * the navigation menu to refresh.
 */
package net.pelvador.act.settings;

import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import net.pelvador.R;
import net.pelvador.act.Navigation;
import net.pelvador.act.billing.BillingItems;
import net.pelvador.app.TomsManager;
import net.pelvador.net.SesData;
import net.pelvador.obj.TomsFragment;

public class StealthMode extends TomsFragment {
	
	/**
	 * Stays false until the mode query succeeds, and drops back to false if a later query fails.
	 */
	private boolean modeFlag = false;
	
	private CheckedTextView stealthMode, ghostMode;
	
	@Override
	public void onCreateView(LayoutInflater inflater, ViewGroup container) {
		View       view    = inflater.inflate(R.layout.settings_stealth, container, true);
		
		setTitle(R.string.title_settings_stealth);	
		stealthMode = (CheckedTextView) view.findViewById(R.id.stealth_mode);
		stealthMode.setOnClickListener(click);
		ghostMode   = (CheckedTextView) view.findViewById(R.id.ghost_mode);
		ghostMode.setOnClickListener(click);
		
		getModes();
	}
	
	
	private void setStealthMode() {
		showProgress();
		SesData data = new SesData(SesData.REQ_CODE_SETTINGS_STEALTH_MODE);
		// The box is already toggled by the click listener, so this sends the new state as 1 or 0.
		data.putBodyVal("FL", stealthMode.isChecked() ? 1 : 0);
		data.setHandler(handler);
		
		TomsManager.sendData(data);
	}
	
	private void setGhostMode() {
		showProgress();
		SesData data = new SesData(SesData.REQ_CODE_SETTINGS_GHOST_MODE);
		data.putBodyVal("GM", ghostMode.isChecked() ? 1 : 0);
		data.setHandler(handler);
		
		TomsManager.sendData(data);
	}
	
	private void getModes() {
		SesData data = new SesData(SesData.REQ_CODE_SETTINGS_MODE);
		data.setHandler(handler);
		
		TomsManager.sendData(data);
	}
   
	
	private View.OnClickListener click = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			switch(view.getId()) {
			case R.id.stealth_mode:
				// Optimistic toggle: the box changes before the reply, and the handler reverts it
				// on failure.
				if(modeFlag) {
					stealthMode.setChecked(!stealthMode.isChecked());
					setStealthMode();
					
				} else {
					stealthMode.setChecked(false);
					goFragment(BillingItems.class);
				}
				break;
				
			case R.id.ghost_mode:
				if(modeFlag) {
					ghostMode.setChecked(!ghostMode.isChecked());
					setGhostMode();
					
				} else {
					ghostMode.setChecked(false);
					goFragment(BillingItems.class);
				}
				break;
			}
		}
	};
	
	private Handler handler = new Handler() {
		
		public void handleMessage(Message msg) {
			dismissProgress();
			log(".handleMessage : " + msg);
			if(msg != null) {
				switch(msg.what) {
				
				case SesData.RES_CODE_SETTINGS_STEALTH_MODE:
					SesData data = (SesData) msg.obj;
					// On failure the box is flipped back to the state before the tap.
					if(data.getRT() != 0) {
						stealthMode.setChecked(!stealthMode.isChecked());
						toast(R.string.err_timeout);
					}
					break;
					
				case SesData.RES_CODE_SETTINGS_GHOST_MODE:
					data = (SesData) msg.obj;
					if(data.getRT() != 0) {
						ghostMode.setChecked(!ghostMode.isChecked());
						toast(R.string.err_timeout);
					} else {
						// Only ghost mode is copied to the current user, and only after the server
						// accepts it.
						TomsManager.me.ghostMode = ghostMode.isChecked();
						Navigation.notifyMenuChanged();
					}
					break;

				case SesData.RES_CODE_SETTINGS_MODE:
					data = (SesData) msg.obj;
					if(data.getRT() == 0) {
						// FL and GM come back as 1 for on; any other value leaves the box
						// unchecked.
						stealthMode.setChecked(data.getBodyInt("FL") == 1);
						ghostMode.setChecked(data.getBodyInt("GM") == 1);
						
						modeFlag = true;
					} else {
						modeFlag = false;
					}
					break;
				}
			}
		};
	};
}
