/*
 * Shows a countdown to the next heart, taken from IdealMatch.HEART_TIME, updated each second as
 * mm:ss. It closes itself when the countdown ends. Yes sends the push request and closes; no just
 * closes.
 */
package net.pelvador.act.entertainments;

import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import net.pelvador.R;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsUtil;
import net.pelvador.net.SesData;
import net.pelvador.obj.TomsFragment;

public class HeartAlert extends TomsFragment {
	
	private TextView heartTime;
	private Button yes, no;
	private CountDownTimer heartTimer;
	
	@Override
	public void onCreateView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.ideal_match_heart_alert, container, true);
		
		heartTime = (TextView) view.findViewById(R.id.alert_message);
		yes = (Button) view.findViewById(R.id.alert_ok);
		no = (Button) view.findViewById(R.id.alert_cancel);
		
		yes.setOnClickListener(click);
		no.setOnClickListener(click);
		
		setHeartTimer();
	}
	
	private void setHeartTimer() {
		// Reads the static value that IdealMatch keeps current. If it is 0, the countdown ends at
		// once and the fragment closes.
		final long time = IdealMatch.HEART_TIME;
		heartTimer = new CountDownTimer(time, 1000) {
			
			@Override
			public void onTick(long millis) {
				setTime(millis);
			}
			
			@Override
			public void onFinish() {
				finish();
			}
			
			private void setTime(long millis) {
				String time = TomsUtil.formatTime("mm:ss", millis);
				heartTime.setText(TomsUtil.getString(R.string.ideal_match_heart_time, time));
				
			}
		}.start();
	}
	
	private View.OnClickListener click = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The timer is cancelled first so that its onFinish cannot call finish again after the
			// button has already closed the fragment.
			heartTimer.cancel();
			switch (v.getId()) {
			
			case R.id.alert_ok:
				save();
				break;
			case R.id.alert_cancel:
				finish();
				break;
			}
		}
	};
	
	private void save() {
		// The push request is sent off the UI thread with no handler, so its reply is not checked,
		// and finish runs without waiting for it.
		new Thread() {
			@Override
			public void run() {
				SesData data = new SesData(SesData.REQ_CODE_IDEAL_MATCH_PUSH);
				TomsManager.sendData(data);
			}
		}.start();
		
		finish();
	}
}
