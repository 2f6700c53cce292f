/*
 * First sign-up step: it collects email, nickname, password twice, an invite code and three
 * required agreements. It sends a sign-up request with device and locale data, and on success
 * passes a TomsMember profile to SignUp2. Storage and phone-state permissions are requested on
 * every resume, and the screen closes unless all of them are held. An optional "di" extra from the
 * launching or a later intent is forwarded as "DI".
 */
package net.pelvador.act.account;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresPermission;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import net.pelvador.R;
import net.pelvador.act.settings.About;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsMember;
import net.pelvador.app.TomsUtil;
import net.pelvador.net.SesData;
import net.pelvador.obj.TomsActivity;
import net.pelvador.obj.TomsAlert;

public class SignUp1 extends TomsActivity {
	private Context context;
	private TextView agreeAd;
	private CheckBox termsOfUse, privacyPolicy, locationPrivacy;
	private EditText email, password, password2, nickname, inviteCode;
	private TomsAlert alert;
	private String authDI;

	/**
	 * Requested on every onResume and rechecked as a whole in onPermissionsResult; any missing
	 * entry closes the screen.
	 */
	String[] permissions = new String[] {
		Manifest.permission.READ_EXTERNAL_STORAGE,
		Manifest.permission.WRITE_EXTERNAL_STORAGE,
		Manifest.permission.READ_PHONE_STATE
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.signup1);

		context = this;
		TomsManager.clearEmail();

		// The duplicate-email alert cannot be cancelled by the user and is dismissed in onStop.
		alert = new TomsAlert(this);
		alert.setCancelable(false);
		alert.setMessage(getString(R.string.err_signup_email_duplicated));

		email = (EditText) findViewById(R.id.email);
		nickname = (EditText) findViewById(R.id.nickname);
		password = (EditText) findViewById(R.id.password);
		password2 = (EditText) findViewById(R.id.password2);
		inviteCode = (EditText) findViewById(R.id.invite_code);
		termsOfUse = (CheckBox) findViewById(R.id.signup_terms_of_use);
		privacyPolicy = (CheckBox) findViewById(R.id.signup_privacy_policy);
		locationPrivacy = (CheckBox) findViewById(R.id.signup_location_privacy);
		agreeAd = (TextView) findViewById(R.id.signup_agree_ad);

		((TextView) findViewById(R.id.agree_2)).setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		((TextView) findViewById(R.id.agree_3)).setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		((TextView) findViewById(R.id.agree_4)).setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

		termsOfUse.setOnCheckedChangeListener(check);
		privacyPolicy.setOnCheckedChangeListener(check);
		locationPrivacy.setOnCheckedChangeListener(check);
		// The ad-agreement text is hidden outside Korea; the null check covers a layout without
		// that view.
		if(!TomsUtil.isKorea() && agreeAd != null) {
			agreeAd.setVisibility(View.GONE);
		}

		// authDI is taken from the launching intent here and replaced by onNewIntent when a later
		// intent carries "di".
		if(getIntent() != null && getIntent().hasExtra("di")) {
			authDI = getIntent().getStringExtra("di");
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		if(intent != null && intent.hasExtra("di")) {
			authDI = intent.getStringExtra("di");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// asks for any missing permission; the outcome arrives in onPermissionsResult
		TomsUtil.requestPermissions(this, permissions);
	}

	@Override
	protected void onStop() {
		super.onStop();
		alert.dismiss();
	}

	/**
	 * The hint is reloaded from resources so it follows the new configuration.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		email.setHint(R.string.hint_signup_email);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any RESULT_OK from an activity started for a result closes this step.
		if(resultCode == RESULT_OK) {
			finish();
		}
	}

	@Override
	protected void onPermissionsResult(ArrayList<String> granted, ArrayList<String> denied) {
		// Checks the full permission set instead of the granted list; when all are held, it
		// re-reads "di" from the current intent through onNewIntent.
		if(TomsUtil.hasPermissions(this, permissions)) {
			onNewIntent(getIntent());
		} else {
			finish();
		}
	}

	public void onClick(View view) {
		hideKeyboards();

		// Checks run in order and only the first failure is shown. The password must be at least 8
		// characters and match the confirmation, so "abc1234" (7) fails and "abc12345" passes. An
		// empty, short or mismatched password all show the same message.
		if(view.getId() == R.id.signup) {
			if(TomsUtil.isNullOrEmpty(email.getText())) {
				toast(R.string.err_signup_email_null);
			} else if(!TomsUtil.checkEmail(email.getText().toString())) {
				toast(R.string.err_signup_email_invalid);
			} else if(TomsUtil.isNullOrEmpty(nickname.getText())) {
				toast(R.string.err_signup_nickname_null);
			} else if(TomsUtil.isNullOrEmpty(password.getText())) {
				toast(R.string.err_signup_password);
			} else if(password.getText().toString().length() < 8) {
				toast(R.string.err_signup_password);
			} else if(!password.getText().toString().equals(password2.getText().toString())) {
				toast(R.string.err_signup_password);
			} else if(!termsOfUse.isChecked() || !privacyPolicy.isChecked() || (!locationPrivacy.isChecked())) {
				toast(R.string.err_signup_agree);
			} else {
				signup();
			}
		} else {
			// Any other clicked view opens Terms with the matching policy URL, and an unmatched id
			// reaches Terms with a null "url".
			Uri uri;
			switch(view.getId()) {
			case R.id.agree_2:	uri = Uri.parse(About.URL_TERMS_OF_USE); break;
			case R.id.agree_3:	uri = Uri.parse(About.URL_PRIVACY_POLICY); break;
			case R.id.agree_4:	uri = Uri.parse(About.URL_LOCATION_POLICY); break;
			default: uri = null;
			}
			Bundle bundle = new Bundle();
			bundle.putParcelable("url", uri);
			goActivity(Terms.class, bundle);
		}
	}

	/**
	 * Starts and connects the manager only when it is not yet inited.
	 */
	private void connect1() {
		if(!TomsManager.inited()) {
			TomsManager.start();
			TomsManager.connect();
		}
	}

	private CompoundButton.OnCheckedChangeListener check = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			hideKeyboards();
		}
	};

	private void goNext() {
		log(".goNext");

		// The profile is built from the field text and passed to SignUp2 as the "profile" extra.
		TomsMember profile = new TomsMember(email.getText().toString());
		profile.password = password.getText().toString();
		profile.nickname = nickname.getText().toString();
		profile.inviteCode = inviteCode.getText().toString();

		Intent intent = new Intent(this, SignUp2.class);
		// SINGLE_TOP reuses a SignUp2 already on top, and EXCLUDE_FROM_RECENTS keeps the new task
		// out of the recents list; finish() then drops this step.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		intent.putExtra("profile", profile);
		startActivity(intent);
		finish();
	}

	/**
	 * The annotation declares READ_PHONE_STATE as required for this method, which also sends the
	 * device id from TomsUtil.getUUID.
	 */
	@RequiresPermission(allOf = Manifest.permission.READ_PHONE_STATE)
	private void signup() {
		showProgress();

		SesData sdata = new SesData(SesData.REQ_CODE_SIGNUP);
		sdata.putBodyVal("EM", email.getText().toString());
		sdata.putBodyVal("PW", password.getText().toString());
		sdata.putBodyVal("NN", nickname.getText().toString());
		sdata.putBodyVal("IC", inviteCode.getText().toString());
		sdata.putBodyVal("UI", TomsUtil.getUUID(this));
		sdata.putBodyVal("LC", Locale.getDefault().getLanguage());
		sdata.putBodyVal("CC", Locale.getDefault().getCountry());
		sdata.putBodyVal("OS", "Android");
		// If the package lookup throws, "VS" is still sent as an empty string, so the field is
		// always present.
		try {
			sdata.putBodyVal("VS", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
		} catch(Exception e) {
			sdata.putBodyVal("VS", "");
		}
		// "DI" is included only when a non-empty value came from an intent.
		if(!TomsUtil.isNullOrEmpty(authDI)) {
			sdata.putBodyVal("DI", authDI);
		}

		sdata.setHandler(handler);
		TomsManager.sendData(sdata);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Progress stays up if a null message arrives, because the method returns before
			// dismissing it.
			if(msg == null) {
				return;
			}

			dismissProgress();
			SesData sdata = (SesData) msg.obj;
			// A result of 0 moves on to SignUp2; any other code is shown through toastError and
			// the form stays editable.
			if(msg.what == SesData.RES_CODE_SIGNUP) {
				if(sdata.getRT() == 0) {
					goNext();
					finish();
				} else {
					TomsUtil.toastError(context, sdata.getRT());
				}
			}
		}
	};
}
