/*
 * Base activity for the app's screens. It sets the secure window flag, owns a progress spinner and
 * one reused Toast, installs an uncaught-exception handler, and keeps a static passcodeLock flag.
 * On resume, screens other than intro, lock, notice, terms, sign-in and ad screens reload the flag
 * from TomsManager and reconnect if disconnected. Results from photo, call or buy requests, or
 * RESULT_PASSCODE_LOCK, clear the flag, while RESULT_FINISH finishes the activity. Permission
 * results for REQUEST_PERMISSION are split into granted and denied lists, denied ones are toasted,
 * and both lists go to onPermissionsResult.
 */
package net.pelvador.obj;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;

import net.pelvador.R;
import net.pelvador.act.Intro;
import net.pelvador.act.Notice;
import net.pelvador.act.PasscodeLock;
import net.pelvador.act.account.SignIn;
import net.pelvador.act.account.Terms;
import net.pelvador.ad.AdManager;
import net.pelvador.app.TomsLog;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsUtil;

import org.acra.ACRA;

public class TomsActivity extends Activity {
	/**
	 * These result codes are negative so they differ from RESULT_OK (-1), RESULT_CANCELED (0) and
	 * RESULT_FIRST_USER (1).
	 */
	public static final int RESULT_FINISH = -9999; // 결과 값 1 : 앱을 종료한다
	public static final int RESULT_PASSCODE_LOCK = -9998; // 결과 값 2
	public static final int RESULT_CALL = -8888;

	public static final int REQUEST_PHOTO = 5555;
	public static final int REQUEST_VIDEO = 6666;
	public static final int REQUEST_BUY = 7777;
	public static final int REQUEST_CALL = 8888;
	public static final int REQUEST_PERMISSION = 9999;
	
	/**
	 * Static, so one value is shared by every subclass instance; it starts from
	 * TomsManager.passcodeLock when the class loads.
	 */
	public static boolean passcodeLock = TomsManager.passcodeLock;

	public static final String EXTRA_EMAIL = "email";
	public static final String EXTRA_PHONE = "phone";
	public static final String EXTRA_RESULT = "result";
	public static final String EXTRA_NAME = "name";
	public static final String EXTRA_DESCRIPTION = "desc";
	public static final String EXTRA_URL = "url";
	public static final String EXTRA_ALERT = "alert";
	public static final String EXTRA_IMAGE = "image";
	public static final String EXTRA_CONTACT = "contact";
	public static final String EXTRA_ID = "id";
	public static final String EXTRA_ROOM_ID = "room_id";
	public static final String EXTRA_MEMBER = "member";
	public static final String EXTRA_PROFILE = "profile";
	public static final String EXTRA_POST = "post";
	public static final String EXTRA_CHANNEL = "ch";
	public static final String EXTRA_FINISH = "finish";
	public static final String EXTRA_FLAG = "flag";
	public static final String EXTRA_PARENT = "parent";
	public static final String EXTRA_CALL_TYPE = "call_type";
	public static final String EXTRA_CALL_STATE = "call_state";
	public static final String EXTRA_CALL_TIME = "call_time";
	public static final String EXTRA_POSITION = "position";
	public static final String EXTRA_ACTION = "action";
	public static final String EXTRA_DI = "di";
	public static final String EXTRA_TYPE = "type";

	private TomsSpinner progress;
	private Toast toast = null;
	protected boolean paused = false;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		log2(".onCreate");

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); // 화면 캡쳐 방지
		progress = new TomsSpinner(TomsActivity.this);
		// Each new activity makes its own handler the process-wide default, so the most recently
		// created activity's handler is the one in effect.
		Thread.setDefaultUncaughtExceptionHandler(exHandler);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		log2(".onSaveInstanceState");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		log2(".onNewIntent");
		super.onNewIntent(intent);
	}

	@Override
	protected void onResume() {
		// log2 always logs, whereas log only logs when TomsManager.showLogs is set.
		log2(".onResume : passcodeLock=" + passcodeLock);
		super.onResume();

		// passcode open시에 passod검사 제외
		if (this instanceof Intro || this instanceof PasscodeLock || this instanceof Notice || this instanceof Terms || this instanceof SignIn || AdManager.isAdActivity(this)) {
			// do nothing
		} else {
			passcodeLock = TomsManager.passcodeLock;

			if (TomsManager.disconnected())
				TomsManager.connect();
		}

		// Subclasses can read paused to tell whether this screen is in the foreground.
		paused = false;
		log(".onResume 2 : passcodeLock=" + passcodeLock);
	}

	@Override
	protected void onPause() {
		log2(".onPause");
		super.onPause();
		paused = true;
	}

	@Override
	protected void onDestroy() {
		log2(".onDestroy");
		super.onDestroy();
		dismissProgress();
		// The identity check means that destroying an older activity does not replace a handler
		// installed by a newer one.
		if (Thread.getDefaultUncaughtExceptionHandler() == exHandler)
			Thread.setDefaultUncaughtExceptionHandler(acraHandler);

		if (!(this instanceof Intro) && !(this instanceof PasscodeLock) && !(this instanceof Terms) && !(this instanceof SignIn))
			passcodeLock = TomsManager.passcodeLock;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		log2(".onActivityResult : requestCode=" + requestCode + ", resultCode=" + resultCode);

		// In this branch finish() is called and super.onActivityResult is not.
		if (resultCode == RESULT_FINISH) {
			finish();
		} else {
			if(requestCode == REQUEST_PHOTO || requestCode == REQUEST_CALL || requestCode == REQUEST_BUY) {
				// 기타 액티비티에서 돌아올 때는 lock을 풀어준다
				passcodeLock = false;
			} else {
				// For other request codes, including the 1 used by showPasscodeLock, only a
				// RESULT_PASSCODE_LOCK result clears the lock.
				if (resultCode == RESULT_PASSCODE_LOCK) {
					passcodeLock = false;
				}
			}

			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION:
                ArrayList<String> listGranted = new ArrayList<String>();
                ArrayList<String> listDenied = new ArrayList<String>();
                // Checking whether user granted the permission or not.
                if (grantResults.length > 0) {
                    // The loop runs over permissions, not grantResults, so a permission with no
                    // matching grant entry counts as denied. An empty grantResults leaves both
                    // lists empty, so nothing is toasted and the hook gets two empty lists.
                    for(int i = 0; i < permissions.length; i++) {
                        if(i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            listGranted.add(permissions[i]);
                        } else {
                            listDenied.add(permissions[i]);
                        }
                    }
                }
                // 거부된 퍼미션이 있으면 알림
                if(listDenied.size() > 0) {
                    TomsActivity.this.toastLong(TomsUtil.getString(R.string.err_permissions, TomsUtil.permissionsToString(listDenied.toArray(new String[]{}))));
                }
                // Only REQUEST_PERMISSION is handled; other request codes are ignored, and super
                // is not called for any code.
                onPermissionsResult(listGranted, listDenied);
                break;
        }
    }

	/**
	 * Subclass hook; the default does nothing.
	 */
	protected void onPermissionsResult(ArrayList<String> allowed, ArrayList<String> denied) {
	}

	/**
	 * Any pending toast is cancelled before TomsManager.intro is called with EXTRA_FINISH set to
	 * true.
	 */
	protected void exit() {
		log2(".exit");

		if (toast != null)
			toast.cancel();

		Bundle extras = new Bundle();
		extras.putBoolean(TomsActivity.EXTRA_FINISH, true);

		TomsManager.intro(this, extras);
	}

	/**
	 * intro signs out before going to the intro screen, whereas intro2 goes there without signing
	 * out.
	 */
	public void intro() {
		log2(".intro");
		TomsManager.signout();

		TomsManager.intro(this);
	}

	public void intro2() {
		log2(".intro2");
		TomsManager.intro(this);
	}

	protected void showPasscodeLock() {
		Intent intent = new Intent(this, PasscodeLock.class);
		// With NO_HISTORY the lock screen is not kept on the back stack once left, and SINGLE_TOP
		// avoids a second copy if it is already on top.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(intent, 1);
	}

	public void setPasscodeLock(boolean flag) {
		passcodeLock = flag;
	}

	public void goActivity(Class<?> activity) {
		Intent intent = new Intent(TomsActivity.this, activity);
		// NEW_TASK is added here but left out in goActivityForResult, since an activity launched
		// into a new task returns RESULT_CANCELED at once instead of a real result.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	public void goActivity(Class<?> activity, Bundle extras) {
		Intent intent = new Intent(TomsActivity.this, activity);
		if (extras != null)
			intent.putExtras(extras);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	public void goActivityForResult(Class<?> activity, int requestCode, Bundle extras) {
		Intent intent = new Intent(TomsActivity.this, activity);
		if (extras != null)
			intent.putExtras(extras);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(intent, requestCode);
	}

	// 로딩 다이얼로그 ========================================================
	public void showProgress() {
		// The check keeps the spinner from being shown over an activity that is already going
		// away.
		if (!TomsActivity.this.isFinishing())
			progress.show();
	}

	public void dismissProgress() {
		// onDestroy also calls this, so the spinner is dismissed along with the activity.
		progress.dismiss();
	}

	// 키보드 관리
	public void showKeyboard(EditText editText) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, 0);
	}
	
	public void hideKeyboard(EditText editText) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}
	
	public void hideKeyboards() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// When nothing has focus, getCurrentFocus is null and no keyboard is hidden.
		if (getCurrentFocus() != null)
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
	}
	
	// Toast / Log ========================================================
	protected void toast(String text) {
		// One Toast is created lazily and reused, so a new message replaces the one on screen
		// instead of queuing behind it.
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setText(text);
		toast.show();
	}

	protected void toast(int string) {
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setText(string);
		toast.show();
	}

	protected void toastLong(String text) {
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

		// The duration is set on every call, so the shared toast follows the long or short variant
		// last used.
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setText(text);
		toast.show();

	}

	protected void toastLong(int string) {
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

		toast.setDuration(Toast.LENGTH_LONG);
		toast.setText(string);
		toast.show();
	}

	protected void log2(String msg) {
		TomsLog.log(this, msg);
	}
	
	protected void log(String msg) {
		if (TomsManager.showLogs)
			TomsLog.log(this, msg);
	}
	
	protected void log(String msg, Throwable ex) {
		TomsLog.log(this, msg, ex);
	}

	// **************************************************
	// Exception Handler
	private static final Thread.UncaughtExceptionHandler acraHandler = new Thread.UncaughtExceptionHandler() {
		// This handler is static and logs against the class, so it holds no activity reference
		// once installed from onDestroy.
		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			TomsLog.log(TomsActivity.class, "", ex);
			ACRA.getErrorReporter().uncaughtException(thread, ex);
		}
	};

	/**
	 * Logs through this activity's log(msg, ex), which logs even when showLogs is off, then
	 * forwards the exception to ACRA.
	 */
	private Thread.UncaughtExceptionHandler exHandler = new Thread.UncaughtExceptionHandler() {
		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			
			TomsActivity.this.log("", ex);
			ACRA.getErrorReporter().uncaughtException(thread, ex);
		}
	};
}
