/*
 * Shows a pushed message in a popup activity that can appear over the lock screen and turns the
 * display on. onCreate and onNewIntent both store the intent and call load, which parses the
 * intent's data string as JSON, reads a short "type" extra, builds a PushInfo through
 * PushManager.getInfo, shows its text and wakes the screen. The static activity field holds the
 * most recent popup, so creating a popup of a different subclass finishes the previous one. The
 * cancel and OK buttons route the push to the notification bar, Main or Intro depending on
 * Main.active, and onClick always ends in finish, which releases the wake lock and window flags.
 */
package net.pelvador.act.messages;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import net.pelvador.R;
import net.pelvador.act.Intro;
import net.pelvador.act.Main;
import net.pelvador.app.TomsLog;
import net.pelvador.app.TomsManager;
import net.pelvador.msg.PushInfo;
import net.pelvador.msg.PushManager;
import net.pelvador.obj.TomsActivity;

import org.json.JSONObject;

public class PushPopup extends TomsActivity {
	
	/**
	 * Both service handles are fetched on demand in wakeupDisplay if still null.
	 */
	protected KeyguardManager km;
	protected PowerManager pm;
	
	/**
	 * Created once and then reused. releaseDisplay sets it back to null, so the next wakeupDisplay
	 * creates a new one.
	 */
	protected PowerManager.WakeLock wakelock;
	
	protected PushInfo info;
	
	protected Context context;
	
	protected Intent intent;
	
	protected TextView message;
	/**
	 * Read from the "type" extra in load and copied into the notification intent built on cancel.
	 */
	protected short type = 0;
	
	/**
	 * Static, so it is shared by this class and all subclasses and holds whichever popup was
	 * created last.
	 */
	protected static TomsActivity activity;
	
	/**
	 * Added in wakeupDisplay only while the keyguard restricts input, and cleared again in
	 * releaseDisplay.
	 */
	protected int windowFlags = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
			WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | 
			WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A previous popup of the same class is left running. One of another class, for example a
		// PushPopupBlack, is finished.
		if (activity!=null && !activity.getClass().equals(this.getClass())) {
			activity.finish();
		}
		activity = this;
		// Must run before findViewById below, because the message view comes from whichever layout
		// this hook inflates.
		setContentView();
		context = this;
		intent = getIntent();
		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		message = (TextView)findViewById(R.id.push_message);
		// load depends on intent, pm and message, so it has to come after they are set.
		load();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		log(".onNewIntent");
		super.onNewIntent(intent);
		// Replaces the stored intent so that load reads the new push and not the one that started
		// the activity.
		this.intent = intent;
		load();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Subclasses override this to inflate another layout. That layout must contain
	 * R.id.push_message.
	 */
	protected void setContentView() {
		super.setContentView(R.layout.push);
	}
	
	@Override
	public void finish() {
		// Released before super.finish so that the wake lock and lock-screen flags do not outlive
		// the popup.
		releaseDisplay();
		super.finish();
	}
	
	public void onClick(View v) {
		log(".onClick : " + Main.active);
		switch(v.getId()) {
		case R.id.push_cancel:
			if(context==null) context = this.getApplicationContext();
			// When Main is active, the push goes to TomsManager.notiBar. Otherwise a notification
			// intent aimed at Intro is built on a background thread, carrying the type and the
			// push extras, and TomsManager.finish is called.
			if(Main.active) {
				TomsManager.notiBar(info);
			} 
			else {
				new Thread() {
					public void run() {
						Intent intent = new Intent(context, Intro.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.putExtra("type", type);
						intent.putExtras(info.extras);
						PushManager.setNotiBar(context,intent,info.text);
					};
				}.start();
				TomsManager.finish();
			}
			break;
		case R.id.push_ok:
			// OK opens Main if it is active and Intro otherwise, passing the push extras in both
			// cases.
			if(Main.active) {
				goActivity(Main.class,info.extras);
			}
			else {
				goActivity(Intro.class,info.extras);
			}
			break;
		}
		this.finish();
	}
	
	/**
	 * A missing data string, null extras or bad JSON throws here. The exception is logged, the
	 * previous info and text stay, and the screen is not woken.
	 */
	protected void load() {
		try {
			JSONObject json = new JSONObject(intent.getDataString());
			this.type = intent.getExtras().getShort("type");
			info = PushManager.getInfo(this.type,json);
			message.setText(info.text);
			wakeupDisplay();
		}
		catch(Exception e) {
			TomsLog.log(this, ".load : ", e);
		}
	}
	
	public void wakeupDisplay() {
		//wakeup display
		if (pm == null) {
			pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		}
		if (km == null) {
			km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		}
		// Window flags are added only while the device is locked, so an unlocked screen keeps its
		// normal behaviour.
		if(km.inKeyguardRestrictedInputMode()) {
			getWindow().addFlags(windowFlags);
		}
		
		if (wakelock == null) {
            // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, and
            // ON_AFTER_RELEASE keeps it lit briefly after release.
            wakelock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "pelvador.wakelock");
        }  
        // The isHeld check prevents stacking acquires when onNewIntent reloads. The 10000 ms
        // timeout releases the lock by itself after 10 seconds.
        if (!wakelock.isHeld()) {
        	wakelock.acquire(10000);
        }
	}
	
	private void releaseDisplay() {
		log(".releaseDisplay");
		try {
			if(wakelock!=null) {
				if(wakelock.isHeld()) wakelock.release();
				wakelock = null;
			}
			// Exceptions from the release or the flag clearing are logged, so finish still goes
			// ahead.
			getWindow().clearFlags(windowFlags);
		}
		catch(Exception e) {
			log(".releaseDisplay : ",e);
		}
	}
	
}
