/*
 * Dialog with no title, a transparent background and full width, built from toms_alert or a given
 * layout whose views are found by fixed ids; any of those views may be absent. The ok, cancel and
 * close views all dismiss the dialog by default until the listener setters replace that. A back
 * press either clicks cancel or, when there is no cancel button or
 * enableCancelOnBackPressed(false) was called, closes the dialog and also back-presses the owning
 * Activity.
 */
package net.pelvador.obj;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import net.pelvador.R;

public class TomsAlert extends Dialog {
	Context context;
	private int layout = R.layout.toms_alert;
	
	protected Button ok, cancel; 
	protected TextView title, message;
	protected View close;
	
	private boolean cancelFlag = true; // onBackPressed 처리 여부
	private Object tag; // custom value setting for using on popup event
	
	public TomsAlert(Context context) {
		super(context);
		this.context = context;
		init();
	}
	
	public TomsAlert(Context context, int layout) {
		super(context);
		this.context = context;
		this.layout = layout;
		init();
	}
	
	private void init() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT)); // 배경 TRANSPARENT
		// The content view has to be set before findViewById can find the alert views below.
		setContentView(layout);
		WindowManager.LayoutParams params = getWindow().getAttributes();  
		params.width = WindowManager.LayoutParams.FILL_PARENT;  
		getWindow().setAttributes(params); 
		
		title = (TextView) findViewById(R.id.alert_title);
		message = (TextView) findViewById(R.id.alert_message);
		ok = (Button) findViewById(R.id.alert_ok);
		cancel = (Button) findViewById(R.id.alert_cancel);
		close = findViewById(R.id.alert_close);

		// ok also starts with the dismiss listener; setOnPositiveListener replaces it, so a custom
		// listener must dismiss the dialog itself if needed.
		if(ok != null)
			ok.setOnClickListener(listenerCancel);
		
		if(cancel != null)
			cancel.setOnClickListener(listenerCancel);
		
		if(close != null)
			close.setOnClickListener(listenerCancel);
	}
	
	public void setMessage(CharSequence text) {
		// message is used without a null check, so the layout must contain alert_message before
		// this is called.
		message.setText(text);
	}
	
	public void setMessage(int id) {
		message.setText(id);
	}
	
	public void setTitle(CharSequence title) {
		if(this.title != null)
			this.title.setText(title);
	}
	
	public void setTitle(int titleId) {
		if(title != null)
			title.setText(titleId);
	}

	public void setPositiveButtonResource(int id) {
		if(ok != null)
			ok.setBackgroundResource(id);
	}
	
	public void setNegativeButtonResource(int id) {
		if(cancel != null)
			cancel.setBackgroundResource(id);
	}
	
	public void setPositiveButtonText(int id) {
		if(ok != null)
			ok.setText(id);
	}

	public void setPositiveButtonText(String text) {
		if(ok != null)
			ok.setText(text);
	}
	
	public void setNegativeButtonText(int id) {
		if(cancel != null)
			cancel.setText(id);
	}
	
	public void setOnPositiveListener(View.OnClickListener listener) {
		if(ok != null)
			ok.setOnClickListener(listener);
	}
	
	public void setOnNegativeListener(View.OnClickListener listener) {
		if(cancel != null)
			cancel.setOnClickListener(listener);
	}

	public void setOnCloseListener(View.OnClickListener listener) {
		if(close != null)
			close.setOnClickListener(listener);
	}
	
	protected View.OnClickListener listenerCancel = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // getThis is used because inside the anonymous listener `this` is the listener, not
            // the dialog.
            getThis().dismiss();
        }
    };
    
    protected TomsAlert getThis() {
    	return this;
    }

	public void onBackPressed() {
		// With a cancel button and cancelFlag true, back goes through cancel's current click
		// listener, the same path as tapping cancel.
		if(cancel == null || !cancelFlag) { // 항상 back 되는 경우
			super.onBackPressed();
			
			try {
				((Activity)context).onBackPressed(); // activity back
			} catch (Exception e) {}
		} else {
			cancel.performClick(); // popup back
		}
	}

	public void setCancelable(boolean flag) {
		cancel.setVisibility(flag ? View.VISIBLE : View.GONE);
		super.setCancelable(flag);
	}

	/**
	 * 알림창 back 시 동작여부 설정
	 * @param flag
	 */
	public void enableCancelOnBackPressed(boolean flag) {
		cancelFlag = flag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}
	
	public Object getTag() {
		return tag;
	}
}
