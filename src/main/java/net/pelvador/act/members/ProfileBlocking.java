/*
 * Blocks a member, identified by the "email" argument, after the user picks a reason and ticks a
 * confirmation box. load fills the reason list from a menu resource and preselects the first
 * reason. The block button checks both inputs, then block sends the request. On success handler
 * deletes stored chat messages for that email and returns to the current menu.
 */
package net.pelvador.act.members;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import net.pelvador.R;
import net.pelvador.adpt.MenuAdapter;
import net.pelvador.app.TomsManager;
import net.pelvador.msg.ChatManager;
import net.pelvador.net.SesData;
import net.pelvador.obj.CheckedLinearLayout;
import net.pelvador.obj.TomsFragment;

public class ProfileBlocking extends TomsFragment {
	
	private String email;
	private Button block;
	private CheckedLinearLayout checkBlocking;
	private CheckBox check;
	private ListView reasons;
	
	private MenuAdapter adapter;
	
	@Override
	public void onCreateView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.profile_blocking, container, true);
		
		setTitle(R.string.title_profile_blocking);
		
		Bundle arg = getArguments();
		// Without an "email" argument the fragment closes without binding views or loading
		// reasons.
		if (arg.containsKey("email")) {
			
			reasons = (ListView) view.findViewById(R.id.reasons);
			block = (Button) view.findViewById(R.id.block);
			check = (CheckBox) view.findViewById(R.id.check);
			checkBlocking = (CheckedLinearLayout) view.findViewById(R.id.check_block);
			
			email = arg.getString("email");
			
			checkBlocking.setCheckable(true);
			block.setOnClickListener(click);
			
			log(".onCreateView : email="+email);
			
			load();
		} else {
			finish();
		}
	}

	private View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (v.getId() == R.id.block) {
				// Position -1 means no reason is checked; the confirmation checkbox must also be
				// ticked before anything is sent.
				if (reasons.getCheckedItemPosition() == -1) {
					toast(R.string.err_profile_blocking_reason);
				} else if (!check.isChecked()) {
					toast(R.string.err_profile_blocking_unchecked);
				} else {
					block();
				}
			}
		}
	};
	
	// Handler
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			activity.dismissProgress();

			if (msg.what == SesData.RES_CODE_MEMBER_BLOCK) {

				try {
					SesData data = (SesData) msg.obj;
					// Only RT 0 deletes messages and navigates away; other codes and exceptions
					// just leave the form with progress dismissed.
					if (data.getRT() == 0) {
						ChatManager.deleteMsgs(email);
						toast(R.string.msg_profile_blocked);
						activity.goCurrentMenu();
					}
				} catch (Exception e) {
				}
			}

		}

	};
	
	private void load() {
		adapter = new MenuAdapter(context, R.layout.profile_blocking_item,
				MenuAdapter.getMenu(activity, R.menu.profile_block_reasons));
		reasons.setAdapter(adapter);
		// The first reason is preselected, so a fresh form already passes the reason check.
		reasons.setItemChecked(0, true);
	}
	
	private void block() {
		
		activity.showProgress();

		SesData data = new SesData(SesData.REQ_CODE_MEMBER_BLOCK);
		data.putBodyVal("EM", email);
		// Reason codes on the server start at 1
		data.putBodyVal("BT", reasons.getCheckedItemPosition()+1);
		data.setHandler(handler);
		TomsManager.sendData(data);
		
	}

}
