/*
 * Drives the launch screen. It starts a connection when not signed in and reads push extras and
 * deep-link query parameters from each incoming intent. It keeps the intro overlay up until it
 * decides what to show next. On resume a signed-in user goes to the passcode lock or Main, while a
 * user without sign-in sees the buttons once the overlay fades. The flags finishFlag, loginFlag
 * and pauseFlag carry state between lifecycle callbacks, the delayed fade and the intent handlers.
 */
package net.pelvador.act;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import net.pelvador.R;
import net.pelvador.act.account.SignIn;
import net.pelvador.act.account.SignUp1;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsUtil;
import net.pelvador.msg.PushManager;
import net.pelvador.net.SesData;
import net.pelvador.obj.TomsActivity;
import net.pelvador.obj.TomsAlert;

public class Intro extends TomsActivity {

	private Bundle extras = null;
	
	private boolean finishFlag = false;
	/**
	 * Becomes true only when the delayed fade in dismissIntro completes, and is reset by connect
	 * and goMain; onResume reads it.
	 */
	private boolean loginFlag = false;
	/**
	 * Set by onPause; while set, a nonzero result in getExtras does not dismiss the intro, and
	 * that same branch clears it again.
	 */
	private boolean pauseFlag = false;
	
	private String[] permissions = {
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION
	};
	
	private TomsAlert confirm;
	
	// intro view
	private View intro;
	
	// auth buttons
	private ImageButton auth1, auth2, auth3;
	
	// Flag : true면 접속 시도함, 접속에 실패할 경우 자동으로 재접속 시도를 할 지 여부
	public static boolean connectFlag = true;
	
	public static int dummy = 0;
	// SignUp1으로 바로 이동할 때 사용
	private String action;
	private String signinDI;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intro);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		confirm = new TomsAlert(this);
		confirm.setMessage(R.string.msg_app_update);
		confirm.setOnPositiveListener(click);
		confirm.setOnNegativeListener(click);
		confirm.setOnCloseListener(click);
		
		intro = findViewById(R.id.intro);
		
		extras = getIntent().getExtras();
		
		/**
		 * intro에서 성공하면 메인으로 접속할 수 있도록 재접속할 수 있도록 한다.
		 */
		log(".onCreate : retryFlag=" + connectFlag);

		// A connection is tried before the intent is read, only while the static connectFlag is
		// set; connect does nothing when already signed in.
		if (connectFlag) connect();
		
		getExtras(getIntent());
		getParameters(getIntent());
		
		PushManager.removeNotiBar(this);

		TomsUtil.requestPermissions(this, permissions);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The overlay is restored before the new intent is handled, so the screen starts covered
		// until a later fade hides it.
		showIntro();

		super.onNewIntent(intent);
		dismissProgress();
		
		getParameters(intent);
		getExtras(intent);

		if (connectFlag) connect();
	}
	
	@Override
	protected void onResume() {
		// Example: signed in with passcodeLock set shows the lock, and without it opens Main. When
		// not signed in, with no account or after the fade, the intro is hidden and a stored
		// action=signin opens SignUp1 once.
		if (TomsManager.signedIn()) {
			if (passcodeLock) showPasscodeLock();
			else goMain();
		} else if (loginFlag || !TomsManager.hasAccount()) {
			dismissIntro();
			
			// SignUp1으로 바로 이동
			if(action != null && action.equals("signin")) {
				action = null;
				
				Bundle bundle = new Bundle();
				bundle.putString("di", signinDI);
				goActivity(SignUp1.class, bundle);
			}
			
	    }

		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		pauseFlag = true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// When Main is not visible, destroying this screen also shuts down TomsManager.
		pauseFlag = false;
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		
		// 앱 종료
		if (!Main.visible) TomsManager.finish();
	}
	
	private void connect() {
		if (!TomsManager.signedIn()) {
			// loginFlag is reset so onResume keeps the overlay up until a new fade completes.
			loginFlag = false;
			TomsManager.start();
			TomsManager.connect();
		}
	}
	
	@Override
	public void finish() {
		finishFlag = true;
		super.finish();
		extras = null;
	}
	
	public void onClick(View v) {
		log(".onClick");

		connectFlag = true;
		
		switch (v.getId()) {
		case R.id.signup:
			goActivity(SignUp1.class);
			break;

		case R.id.signin: 
			goActivityForResult(SignIn.class, 0, null);
			break;
			
		// 통신사 인증 (ipin 인증 페이지로 이어짐)
		case R.id.signup_auth1:
			Uri auth1 = Uri.parse("http://www.pelvador.net/adult/adult_app.do?type=mobile");
			
		// ipin 인증
		case R.id.signup_auth2:
			Uri auth2 = Uri.parse("http://www.pelvador.net/adult/adult_app.do?type=ipin");
			startActivity(new Intent(Intent.ACTION_VIEW, auth2));
			break;
			
		// 둘러보기
		case R.id.signup_auth3:
			finish();
			break;
		}
	}
	
	private View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Accepting the update prompt opens the store listing and closes this screen;
			// cancelling or closing it connects anyway.
			if (v.getId() == R.id.alert_ok) {
				goPlayStore();
				finish();
			} else if (v.getId() == R.id.alert_cancel || v.getId()==R.id.alert_close) {
				TomsManager.connect();
			}
			confirm.dismiss();
		}
	};
	
	private void goMain() {
		log2(".goMain : " + TomsManager.inited());
		
		if (finishFlag) return;
		
		if (!TomsManager.inited()) {
			TomsManager.start();
			TomsManager.connect();
		}
		goActivity(Main.class, extras);
		loginFlag = false;
	}
	
	private void goPlayStore() {

		Uri playStore = Uri.parse("market://details?id=net.pelvador");
		startActivity(new Intent(Intent.ACTION_VIEW, 
				playStore));
	}
	
	/**
	 * onCreate - intent.getExtras() : 제대로 된 값이 전송되지 않아 getExtras() or intent.getExtras()로 얻으려고 할 경우 null이 될 수 있다.
	 * onNewIntent - intent.getExtras() : 이 역시 위 처럼 null 값이 얻어질 수도 있다.
	 * @param intent 하나의 변수로 값이 고정이 되어 있어야 한다. 즉 Bundle, Extras를 다른 변수로 따로 받고 사용하면 안된다.
	 */
	private void getExtras(Intent intent) {		
		log2(".getExtras");

		// Order of handling: an UPDATE flag shows the update prompt and stops. An alert is
		// toasted, removed, and the rest is read again after 3000 ms. A finish flag closes the
		// screen. Otherwise the integer result decides the intro.
		if (intent.getExtras() == null) return;

		try {
			if (intent.getExtras().containsKey("flag") && 
					intent.getExtras().getString("flag").equals("UPDATE")) {
				confirm.show();
				return;
			}
			
			final String LIST = "position";
			final String ROOM = "room_id";
			
			if (intent.getExtras().containsKey("alert")) {
				Toast.makeText(this, intent.getExtras().getString("alert"), Toast.LENGTH_LONG).show();
				// Removing the key keeps the delayed second pass from toasting the same alert and
				// rescheduling itself.
				intent.removeExtra("alert");

				// 3초 후 나머지 extras를 다시 처리한다.
				final Timer timer = new Timer();
				TimerTask task = new TimerTask() {
					@Override
					public void run() {
						timer.cancel();
						getExtras(intent);
					}
				};
				timer.schedule(task, 3000);
				return;
			} else if (intent.getExtras().getBoolean("finish")) {
				log2(".getExtras : finish!");
				finish();
				return;
			}
			
			int result = intent.getIntExtra("result", -1);
			
			if (result == SesData.RESULT_TIMEOUT) {
				log2(".getExtras : timeout ");
				toast(R.string.err_timeout);
				dismissIntro();
				return;
			}
			
			if (result != 0) {
				log(".getExtras : result=" + result + ", hasAccount=" + TomsManager.hasAccount());
				
				// Example: result 5 hides the intro when there is no account and no pause. A
				// missing result reads as -1 and hides it only if neither position nor room_id is
				// present.
				if ((result > 0 || (!intent.hasExtra(LIST) && !intent.hasExtra(ROOM))) && 
						!TomsManager.hasAccount() && !pauseFlag) dismissIntro();
				pauseFlag = false;
			}
		} catch (Exception e) {
			log(".getExtras : ", e);
		}
	}
	
	private void showIntro() {
		log(".showIntro");
		intro.setVisibility(View.VISIBLE);
		intro.setClickable(true);
	}
	
	// 2초 후 intro 화면을 페이드아웃한다.
	private void dismissIntro() {
		log(".dismissIntro");
		
		// The early return keeps a second call from starting another fade; the check repeats after
		// the delay because the view may have been hidden meanwhile.
		if(intro.getVisibility() == View.GONE)
			return;
		
		new AsyncTask<Void, Void, Void>() {
			
			@Override
			protected Void doInBackground(Void... params) {
				TomsUtil.delay(2000);
				return null;
			}
			
			@Override
			public void onPostExecute(Void v) {
				if(intro.getVisibility() == View.GONE)
					return;
				
				Animation animation = android.view.animation.AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadeout);
				intro.setVisibility(View.GONE);
				intro.setClickable(false);
				intro.setAnimation(animation);
				
				loginFlag = true;
			}
		}.execute();

	}
	
	private void getParameters(Intent intent) {
		// Only intents with a data URI are read. Action and DI are stored only when the query
		// parameter result equals A, and onResume uses them later.
		if (intent.getData() == null) return;
		
		log(".getParameters");
		
		String result = intent.getData().getQueryParameter("result");
		if (!TomsUtil.isNullOrEmpty(result) && result.equals("A")) {
			action = intent.getData().getQueryParameter("action");
			signinDI = intent.getData().getQueryParameter("di");
		}
	}
}
