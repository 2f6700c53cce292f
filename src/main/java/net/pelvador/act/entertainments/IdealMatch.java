/*
 * Lobby for the ideal-match game, built around a heart meter that holds at most five hearts. On
 * creation it locks portrait and asks the server for heart data. The handler stores the refill
 * period, the remaining time, the heart count and the background image URL, then starts the
 * countdown and loads the tiled background. Each time the countdown ends, one heart is added and
 * the timer restarts until five are full. started(time) spends a heart and restarts the countdown.
 * The static HEART_TIME is also read by HeartAlert. When no heart is left, Start shows an alert
 * that offers a push notice.
 */
package net.pelvador.act.entertainments;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import net.pelvador.R;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsMember;
import net.pelvador.app.TomsUtil;
import net.pelvador.io.ImageManager;
import net.pelvador.net.SesData;
import net.pelvador.obj.TomsAlert;
import net.pelvador.obj.TomsFragment;

public class IdealMatch extends TomsFragment {
	
	private View view;
	private FrameLayout background;
	private TomsAlert popup, heartAlert;
	private ImageButton start;
	private TextView help, heartTime;
	private CountDownTimer heartTimer;
	/**
	 * Milliseconds left until the next heart. It is static so HeartAlert can read the value this
	 * class keeps current.
	 */
	public static long HEART_TIME;
	/**
	 * Refill period in milliseconds, replaced by the server's FS value.
	 */
	public static long HEART_REFRESH_TIME = 6000;
	public int HEART_COUNT = 0;
	private final int HEART_COUNT_MAX = 5;
	private ImageView ranking;
	private int DISPLAY_WIDTH = 0;
	private String BACKGROUND = "http://img.sample-host.example/profile/ok.png";
	
	public Bitmap bitmap;
	private ImageManager im;
	
	@Override
	public void onCreateView(LayoutInflater inflater, ViewGroup container) {
		view = inflater.inflate(R.layout.ideal_match, container, true);
		// Portrait is locked while this screen exists and set back to the user's choice in
		// onDestroy.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		im = TomsManager.getImageManager();
		popup = new TomsAlert(activity, R.layout.ideal_match_help);
		heartAlert = new TomsAlert(activity, R.layout.ideal_match_heart_alert);
		
		background = (FrameLayout) view.findViewById(R.id.ideal_match_bg);
		start = (ImageButton) view.findViewById(R.id.ideal_match_start);
		help = (TextView) view.findViewById(R.id.ideal_match_help);
		heartTime = (TextView) view.findViewById(R.id.ideal_match_heart_time);
		ranking = (ImageView) view.findViewById(R.id.ideal_match_ranking);
		
		start.setOnClickListener(click);
		help.setOnClickListener(click);
		heartAlert.setOnPositiveListener(click);
		ranking.setOnClickListener(click);
		
		reqHeartInfo();
		
		TomsManager.clearBadge(this);
	}
	
	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		// The background is fetched again so it is sized to the new display width.
		setBackground();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		
		if (popup != null)
			popup.dismiss();
		
		if (heartAlert != null)
			heartAlert.dismiss();
		
		if (heartTimer != null)
			heartTimer.cancel();
		
		if (bitmap != null) {
			bitmap.recycle();
		}
	}
	
	private void setPush() {
		new Thread() {
			@Override
			public void run() {
				SesData data = new SesData(SesData.REQ_CODE_IDEAL_MATCH_PUSH);
				TomsManager.sendData(data);
			}
		}.start();
		
		// The alert closes right away, without waiting for the request to finish.
		heartAlert.dismiss();
	}
	
	private View.OnClickListener click = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ideal_match_help:
				popup.show();
				break;
			case R.id.ideal_match_ranking:
				goFragment(IdealMatchRanking.class);
				break;
			case R.id.ideal_match_start:
				start();
				break;
			// alert_ok comes from the heart alert's positive button, which is registered with this
			// listener in onCreateView.
			case R.id.alert_ok:
				setPush();
				break;
			}
		}
	};
	
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private void setBackground() {
		// The width is read on the UI thread before the task starts.
		DISPLAY_WIDTH = TomsUtil.getDisplayWidth(context);
		new AsyncTask<View, Void, Bitmap>() {
			View v;
			@Override
			protected Bitmap doInBackground(View... params) {
				v = params[0];
				// Height is three fifths of the width using integer division, for example width
				// 1080 gives 1080 / 5 * 3 = 648.
				bitmap = im.get(BACKGROUND, DISPLAY_WIDTH, DISPLAY_WIDTH / 5 * 3, 0);
				return bitmap;
			}
			
			@Override
			protected void onPostExecute(Bitmap result) {
				if (result != null) {
					BitmapDrawable bd = new BitmapDrawable(activity.getResources(), result);
					// Repeat tiling fills the whole frame when the image is smaller than the view.
					bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
					
					v.setBackgroundDrawable(bd);
				}
			}
		}.execute(new View[] { background });
		
	}
	
	public void reqHeartInfo() {
		// The handler dismisses the progress indicator for any reply.
		showProgress();
		SesData data = new SesData(SesData.REQ_CODE_IDEAL_MATCH_HEART);
		data.setHandler(handler);
		TomsManager.sendData(data);
	}
	
	private Handler handler = new Handler() {
		
		public void handleMessage(Message msg) {
			
			dismissProgress();
			
			int code = msg.what;
			
			try {
				SesData data = (SesData) msg.obj;
				// RT 0 means success. Any other code shows an error toast and closes the screen.
				if (data.getRT() == 0) {
					switch (code) {
					case SesData.RES_CODE_IDEAL_MATCH_HEART:
						// FS and RS arrive in seconds and are kept in milliseconds, for example FS
						// 600 gives 600000.
						HEART_REFRESH_TIME = data.getBodyLong("FS") * 1000;
						HEART_TIME = data.getBodyLong("RS") * 1000;
						HEART_COUNT = data.getBodyInt("RH");
						BACKGROUND = data.getBodyString("MI");
						// With a full meter there is nothing to count down, so the displayed time
						// is zeroed.
						if(HEART_COUNT >= 5)
							HEART_TIME = 0;
						
						setHeartTimer();
						setBackground();
						break;
					}
					
				} else {
					TomsUtil.toastError(context, data.getRT());
					finish();
				}
			} catch (Exception e) {

			}
		}
	};
	
	private void setHeartTimer() {
		// A zero remaining time starts a fresh full cycle. For example, with 3 hearts, RS 0 and FS
		// 600, the timer runs 600000 ms, the count becomes 4, another 600000 ms cycle runs, and
		// the timer stops at 5.
		if (HEART_COUNT < 5) {
			if (HEART_TIME == 0)
				HEART_TIME = HEART_REFRESH_TIME;
			
			heartTimer = new CountDownTimer(HEART_TIME, 1000) {
				
				@Override
				public void onTick(long millis) {
					// HEART_TIME is updated on every tick so HeartAlert and a later restart see
					// the true remaining time.
					HEART_TIME = millis;
					setHeartTime();
				}
				
				@Override
				public void onFinish() {
					HEART_TIME = 0;
					if (HEART_COUNT < 5)
						HEART_COUNT++;
					setHeartTime();
					
					if (HEART_COUNT < 5)
						setHeartTimer();
				}
			};
			heartTimer.start();
		} else {
			setHeartTime();
		}
	}
	
	private void setHeartTime() {
		for (int i = 1; i <= 5; i++) {
			// The five checkbox ids are looked up by name, ideal_match_heart_1 to _5, and the
			// first HEART_COUNT of them are checked.
			CheckBox heart = (CheckBox) view.findViewById(context.getResources().getIdentifier("ideal_match_heart_" + i, "id", context.getPackageName()));
			heart.setChecked(i <= HEART_COUNT ? true : false);
		}
		
		String time = TomsUtil.formatTime("mm:ss", HEART_TIME);
		heartTime.setText(TomsUtil.getString(R.string.ideal_match_heart_time, time));
		
		// An open heart alert closes once a heart is available. Otherwise its message shows the
		// live countdown.
		if (heartAlert != null && heartAlert.isShowing()) {
			if (HEART_COUNT > 0)
				heartAlert.dismiss();
			else
				heartAlert.setMessage(TomsUtil.getString(R.string.ideal_match_heart_time, time));
		}
	}
	
	/**
	 * Opens the winner screen with the member passed under the "member" key.
	 */
	public void setWinner(TomsMember member) {
		Bundle args = new Bundle();
		args.putParcelable("member", member);
		goFragment(IdealMatchWinner.class, args);
	}
	
	public void start() {
		// A game starts only when a heart is available; otherwise the alert offers a push notice.
		if (HEART_COUNT > 0)
			goFragment(IdealMatchup.class);
		else
			heartAlert.show();
	}
	
	/**
	 * The old timer is cancelled so two never run together. The count drops by one, and the timer
	 * restarts from time, or from the full refill period when time is 0. Spending from 5 to 4
	 * restarts a countdown that was stopped.
	 */
	public void started(long time) {
		if(heartTimer != null)
			heartTimer.cancel();
		
		HEART_TIME = time;
		HEART_COUNT--;
		setHeartTime();
		setHeartTimer();
	}
	
}
