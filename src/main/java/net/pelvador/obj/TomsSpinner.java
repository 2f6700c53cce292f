package net.pelvador.obj;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import net.pelvador.R;
import net.pelvador.app.TomsLog;
import net.pelvador.app.TomsManager;

/**
 * Modal loading dialog: the toms_spinner layout turning with the spinner animation over the
 * screen. It cannot be cancelled by the user; the screen dismisses it when its work is done.
 */
public class TomsSpinner extends Dialog {

	private Activity activity;
	private View spinner;
	private Animation animation;

	public TomsSpinner(Activity activity) {
		super(activity);
		this.activity = activity;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		spinner = getLayoutInflater().inflate(R.layout.toms_spinner, null);
		setContentView(spinner);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		animation = AnimationUtils.loadAnimation(activity, R.anim.spinner);
		setCancelable(false);
	}

	@Override
	public void show() {
		if (isShowing() || activity.isFinishing())
			return;
		try {
			super.show();
			spinner.startAnimation(animation);
		} catch (Exception e) {
			TomsLog.log(this, ".show", e);
		}
	}

	/**
	 * Safe to call at any time, also when the dialog was never shown or its activity is gone.
	 */
	@Override
	public void dismiss() {
		spinner.clearAnimation();
		if (!isShowing())
			return;
		try {
			super.dismiss();
		} catch (Exception e) {
			if (TomsManager.showLogs)
				TomsLog.log(this, ".dismiss : " + e);
		}
	}
}
