/*
 * Sign-in screen that fills the email and password fields from TomsManager.me, stores what the
 * user types in settings, and reconnects through TomsManager. The outcome comes back through
 * onNewIntent as an integer "result" extra. Pending or rejected sign-up codes forward a profile
 * bundle to the matching sign-up screen. On resume, a signed-in manager sends the user straight to
 * Main. The clickable flag blocks button handling while a connect is in flight and until onResume
 * finds no session.
 */
package net.pelvador.act.account;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.RelativeLayout;

import net.pelvador.R;
import net.pelvador.act.Main;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsMember;
import net.pelvador.app.TomsSettings;
import net.pelvador.app.TomsUtil;
import net.pelvador.net.SesData;
import net.pelvador.obj.TomsActivity;

public class SignIn extends TomsActivity {
	private EditText id, password;
	private RelativeLayout intro;
	/**
	 * Starts false so taps before the first onResume are ignored; signin() clears it during a
	 * connect and sets it again on validation or load failure.
	 */
	private boolean clickable = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.signin);
		
		id = (EditText) findViewById(R.id.id);
		password = (EditText) findViewById(R.id.password);
		intro = (RelativeLayout) findViewById(R.id.intro);
		
		// The manager is started and connected only once here; signin() connects again after
		// loading the typed account.
		if(!TomsManager.inited()) {
			TomsManager.start();
			TomsManager.connect();
		}

		// The password field is prefilled only when a stored email exists.
		if(TomsManager.me.email != null) {
			id.append(TomsManager.me.email);
			if(TomsManager.me.password != null) {
				password.append(TomsManager.me.password);
			}
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		dismissProgress();
		
		// A missing extra gives -1; getErrorMsg maps the code to a message, and a null or empty
		// message is treated as success.
		int rt = intent.getIntExtra("result", -1);
		log(".onNewIntent : " + rt);
		String error = TomsUtil.getErrorMsg(rt);
		
		if(TomsUtil.isNullOrEmpty(error)) {
			// The profile is built from the current field text, not from TomsManager.me.
			TomsMember profile = new TomsMember(id.getText().toString());
			profile.password = password.getText().toString();
			if(intent.hasExtra("name")) {
				profile.nickname = intent.getStringExtra("name");
			}
			if(intent.hasExtra("desc")) {
				profile.description = intent.getStringExtra("desc");
			}
			
			Bundle bundle = new Bundle();
			bundle.putParcelable("profile", profile);

			// Only these three codes leave the screen; any other successful code just dismisses
			// the progress and stays here.
			if(rt == SesData.RESULT_SIGNUP_PENDING) {
				goActivity(SignUp2.class, bundle); finish();
			} else if(rt == SesData.RESULT_SIGNUP_PHOTO_PENDING) {
				goActivity(SignUpPending.class, bundle); finish();
			} else if(rt == SesData.RESULT_SIGNUP_PHOTO_REJECTED) {
				goActivity(SignUpRejected.class, bundle); finish();
			}
		} else {
			toast(error);
		}
	}

	@Override
	protected void onResume() {
		// Checked on every resume, so coming back with a live session goes directly to Main.
		if(TomsManager.signedIn()) {
			goMain();
		} else {
			clickable = true;
		}
		super.onResume();
	}
	
	public void onClick(View view) {
		log(".onClick : clickable=" + clickable);
		if(!clickable) return;

		switch(view.getId()) {
		case R.id.signin : signin(); break;
		case R.id.signin_qna : goActivity(SignInQnA.class); break;
		case R.id.forgot_password : goActivity(SignInPassword.class); break;
		}
	}
	
	/**
	 * Finishing after opening Main keeps this screen off the back stack.
	 */
	private void goMain() {
		log(".goMain");
		
		passcodeLock = false;
		goActivity(Main.class);
		finish();
	}

	private void signin() {
		if(TomsUtil.isNullOrEmpty(id.getText())) {
			toast(R.string.err_signup_email_null);
		} else if(TomsUtil.isNullOrEmpty(password.getText())) {
			toast(R.string.err_signup_password_null);
		} else {
			// The typed email and password are saved before loadAccount() runs; if the load
			// succeeds, taps stay blocked with progress shown until the result intent arrives.
			TomsSettings settings = new TomsSettings(this);
			settings.set(TomsSettings.SettingKey.Email, id.getText().toString());
			settings.set(TomsSettings.SettingKey.Password, password.getText().toString());
			
			if(TomsManager.loadAccount()) {
				showProgress();
				clickable = false;
				TomsManager.connect();
				return;
			} else {
				log(".sigin : fail to load account.");
			}
		}
		// Reached on an empty field or a failed account load, so the buttons work again.
		clickable = true;
	}
	
	@Override
	public void onBackPressed() {
		// Returns RESULT_FINISH to the caller when the user backs out.
		setResult(TomsActivity.RESULT_FINISH);
		super.onBackPressed();
	}

	/**
	 * Returns at once if the intro is already gone; otherwise it waits off the UI thread via
	 * TomsUtil.delay(2000), then hides the overlay, stops it catching taps and attaches the
	 * fade-out animation.
	 */
	private void dismissIntro() {
		if(intro.getVisibility() == View.GONE) {
			return;
		}
		
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				TomsUtil.delay(2000);
				return null;
			}
			
			@Override
			public void onPostExecute(Void result) {
				Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadeout);
				intro.setVisibility(View.GONE);
				intro.setClickable(false);
				intro.setAnimation(animation);
			}
		}.execute();
	}
}
