/*
 * Counts seconds on a java.util.Timer thread and, once the count reaches the limit, sends one
 * message to the handler passed to start, then cancels its task. One lazily created instance is
 * shared. start first stops any running timer; pause and resume only gate counting. stop and
 * releaseInstance discard both the timer and the handler.
 */
package kr.co.priretec.remonsdk;

import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

import kr.co.priretec.remonsdk.util.Log;

public class AdTimer {
	public static final int TIME_LIMIT = 1;
	public static final int SEND_TIMER_MESSAGE_ID = 101;
	
	/**
	 * The first tick fires one second after start, then once every second.
	 */
	private static final int PERIOD_MS = 1000;
	private static AdTimer mInstance = null;
	
	/**
	 * The default applies only until start sets a new limit.
	 */
	private int time = 10;
	private Timer timer = null;
	private boolean paused = false;
	private int elapsed = 0;
	private Handler handler = null;
	private String tag = AdTimer.class.getName();
	
	public static AdTimer getInstance() {
		if (mInstance == null) {
			mInstance = new AdTimer();
		}
		return mInstance;
	}
	
	public static void releaseInstance() {
		if (mInstance != null) {
			mInstance.stop();
			mInstance.setHandler(null);
		} 
		
		mInstance = null;
	}
	
	public void start(int time, Handler handler) {
		this.start(time, handler, false);
	}
	
	/**
	 * The test flag skips the 30 to 300 second clamp in setTime, so a test can use short limits.
	 */
	public void start(int time, Handler handler, boolean test) {
		this.stop();
		paused = false;
		if (test) {
			this.time = time;
		} else {
			this.setTime(time);
		}
		
		this.setHandler(handler);
		
		timer = new Timer();
		timer.schedule(new TimerTask() {		
			@Override
			public void run() {
				// Ticks that arrive while paused are skipped without counting, which pushes the
				// deadline back.
				if (paused) {
				} else {
					elapsed += 1;
					Log.getInstance().i(tag, String.valueOf(elapsed));
					// With time 30 this branch is reached on the 30th tick, about 30 seconds after
					// start if the timer was never paused.
					if (elapsed >= AdTimer.this.time) {
						elapsed = 0;
						if (AdTimer.this.handler != null) {
							Message msg = AdTimer.this.handler.obtainMessage();
							msg.what = SEND_TIMER_MESSAGE_ID;
							msg.arg1 = TIME_LIMIT;
							AdTimer.this.handler.sendMessage(msg);
							// The task cancels itself only when a handler received the message.
							// With no handler the count resets and starts again.
							cancel();
						}
					}
				}
			}
		}, PERIOD_MS, PERIOD_MS);  
	}
	
	/**
	 * Clearing the handler here means a tick already running cannot deliver the limit message
	 * after stop.
	 */
	public void stop() {		
		paused = false;
		elapsed = 0;
		this.handler = null;
		if (timer != null) {
			pause();
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}
	
	public void pause() {
		paused = true;
	}
	
	public void resume() {
		paused = false;
	}
	
	public int getTime() {
		return time;
	}
	
	public void setTime(int time) {
		// Limits are clamped to the 30 to 300 range: 10 becomes 30, 500 becomes 300, and 120 stays
		// 120.
		if (time <= 30) {
			time = 30;
		}
		
		if (time >= 300) {
			time = 300;
		}
		
		this.time = time;
	}
	
	public Handler getHandler() {
		return handler;
	}
	
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	public final boolean isPause() {
		return paused;
	}
}
