/*
 * Form for editing the member's profile fields. When hosted by MyProfile with arguments, the
 * choice groups switch to single choice and are filled from the passed member. save validates the
 * nickname, copies the form back into that member, and sends an account-profile request. The
 * handler then stores the nickname, passes the member back to MyProfile and finishes on result 0,
 * or shows the error otherwise.
 */
package net.pelvador.act.account;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import net.pelvador.R;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsMember;
import net.pelvador.app.TomsSettings;
import net.pelvador.app.TomsUtil;
import net.pelvador.net.SesData;
import net.pelvador.obj.CheckableGroup;
import net.pelvador.obj.TomsFragment;

public class MyProfileEditor extends TomsFragment {

	private EditText nickname;
	private CheckableGroup ages;
	private EditText weight;
	private EditText height;
	private EditText aboutMe;
	private CheckableGroup bodies;
	private CheckableGroup sexualPreferences;
	private CheckableGroup purposes;
	private Button search;

	private TomsSettings settings;
	private TomsMember member;

	@Override
	public void onCreateView(LayoutInflater inflater, ViewGroup container) {
		View root = inflater.inflate(R.layout.myprofile_editor, container, true);

		setTitle(R.string.title_myprofile_editor);

		nickname = (EditText) root.findViewById(R.id.search_nickname);
		ages = (CheckableGroup) root.findViewById(R.id.search_age);
		weight = (EditText) root.findViewById(R.id.search_weight);
		height = (EditText) root.findViewById(R.id.search_height);
		aboutMe = (EditText) root.findViewById(R.id.search_aboutme);
		bodies = (CheckableGroup) root.findViewById(R.id.search_body);
		sexualPreferences = (CheckableGroup) root.findViewById(R.id.search_position);
		purposes = (CheckableGroup) root.findViewById(R.id.search_purpose);
		search = (Button) root.findViewById(R.id.search);

		// Groups start in multi-choice mode and become single-choice only in the MyProfile branch
		// below.
		ages.setSingleChoiceMode(false);
		bodies.setSingleChoiceMode(false);
		sexualPreferences.setSingleChoiceMode(false);
		purposes.setSingleChoiceMode(false);
		
		search.setOnClickListener(click);

		settings = TomsManager.getSettings();

		Bundle bundle = getArguments();

		// The member is loaded only here, for a MyProfile parent with arguments.
		if (parent instanceof MyProfile) {
			if (bundle != null) {
				ages.setSingleChoiceMode(true);
				bodies.setSingleChoiceMode(true);
				sexualPreferences.setSingleChoiceMode(true);
				purposes.setSingleChoiceMode(true);
				member = bundle.getParcelable("member");
				setProfile();
			}
		}
	}

	/**
	 * Weight and height of zero or less leave their fields blank. Enum toString values serve as
	 * group tags, which save maps back through valueOf. Unlike the other groups, a null sexual
	 * preference still calls setCheckedByTags, with an empty string.
	 */
	private void setProfile() {
		if (member != null) {
			nickname.setText(member.nickname);
			if (!TomsUtil.isNullOrEmpty(member.age)) {
				ages.setCheckedByTags(member.age);
			}
			if (member.weight > 0)
				weight.setText(Double.toString(member.weight));
			if (member.height > 0)
				height.setText(Double.toString(member.height));
			if (member.bodyType != null)
				bodies.setCheckedByTags(member.bodyType.toString());
			if (member.sexualPreference != null)
				sexualPreferences.setCheckedByTags(member.sexualPreference.toString());
			else 
				sexualPreferences.setCheckedByTags("");
			if (member.purpose != null)
				purposes.setCheckedByTags(member.purpose.toString());
			aboutMe.setText(member.description);
		}
	}

	/**
	 * Progress is shown first; it is dismissed at once when the nickname is empty, and otherwise
	 * by handler once the response arrives.
	 */
	private void save() {
		
		showProgress();
		
		if (TomsUtil.isNullOrEmpty(nickname.getText())) {
			dismissProgress();
			toast(R.string.err_signup_nickname_null);
			
		} else {
			member.nickname = nickname.getText().toString();
			// For each group, a non-empty set of checked tags means the checked view's tag names
			// the value (the enum constant via valueOf); an empty set clears the field to "" or
			// null.
			if (!TomsUtil.isNullOrEmpty(ages.getSerializedCheckedTags())) {
				member.age = ages.getCheckedView().getTag().toString();
	
			} else {
				member.age = "";
			}
			member.weight = TomsUtil.getDouble(weight);
			member.height = TomsUtil.getDouble(height);
			if (!TomsUtil.isNullOrEmpty(bodies.getSerializedCheckedTags())) {
				member.bodyType = TomsSettings.BodyType.valueOf(bodies.getCheckedView().getTag().toString());
	
			} else {
				member.bodyType = null;
			}
			if (!TomsUtil.isNullOrEmpty(sexualPreferences.getSerializedCheckedTags())) {
				member.sexualPreference = TomsSettings.SexualPreference.valueOf(sexualPreferences.getCheckedView().getTag().toString());
				
			} else {
				member.sexualPreference = null;
			}
			if (!TomsUtil.isNullOrEmpty(purposes.getSerializedCheckedTags())) {
				member.purpose = TomsSettings.Purpose.valueOf(purposes.getCheckedView().getTag().toString());
				
			} else {
				member.purpose = null;
			}
			member.description = aboutMe.getText().toString();
	
			// Sends the short body keys; null enum fields go out as empty strings.
			SesData req = new SesData(SesData.REQ_CODE_ACCOUNT_PROFILE);
			req.putBodyVal("NN", member.nickname);
			req.putBodyVal("AG", member.age);
			req.putBodyVal("WT", member.weight);
			req.putBodyVal("HT", member.height);
			req.putBodyVal("BT", member.bodyType == null ? "" : member.bodyType.toString());
			req.putBodyVal("PS", member.sexualPreference == null ? "" : member.sexualPreference.toString());
			req.putBodyVal("LF", member.purpose == null ? "" : member.purpose.toString());
			req.putBodyVal("AM", member.description);
			req.setHandler(handler);
			
			log(".save : " + req);
			TomsManager.sendData(req);
		}
	}
	
	private View.OnClickListener click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			save();
		}
	};

	/**
	 * Any message ends the progress, but only RES_CODE_ACCOUNT_PROFILE is acted on. An RT of 0
	 * saves the nickname setting and, for a MyProfile parent, passes it the updated member and
	 * finishes; any other RT shows an error toast.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			
			dismissProgress();
			
			try {
				switch (msg.what) {
				case SesData.RES_CODE_ACCOUNT_PROFILE:
					SesData resPro = (SesData) msg.obj;
					log(".handler : " + resPro);
					if (resPro.getRT() == 0) {
						settings.set(TomsSettings.SettingKey.Nickname, member.nickname);
						if (parent instanceof MyProfile) {
							((MyProfile)parent).setProfileInfo(member);
							finish();
						}
						
					} else {
						TomsUtil.toastError(context, resPro.getRT());
					}
					break;
				}

			} catch (Exception e) {
				log(".handler", e);
			}
		}
	};
}
