/*
 * Inquiry form opened from sign-in, using the settings Q&A layout with the email prefilled from
 * TomsManager.me. submit() validates three fields and sends them as "EM", "MS" and "RE" through
 * TomsManager. The Handler closes the screen when the result is 0 and otherwise toasts the error
 * for the returned code.
 */
package net.pelvador.act.account;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import net.pelvador.R;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsUtil;
import net.pelvador.net.SesData;
import net.pelvador.obj.TomsActivity;

public class SignInQnA extends TomsActivity {
	private EditText email, message, replyTo;
	private ImageView close;
	private Button submit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.settings_qna);
		setTitle(R.string.title_settings_qna);
		
		submit = (Button) findViewById(R.id.qna_submit);
		email = (EditText) findViewById(R.id.qna_email);
		message = (EditText) findViewById(R.id.qna_message);
		replyTo = (EditText) findViewById(R.id.qna_replyto);
		close = (ImageView) findViewById(R.id.qna_close);

		submit.setOnClickListener(click);
		close.setOnClickListener(click);
		
		if(TomsManager.me != null) {
			email.setText(TomsManager.me.email);
		}
	}

	private void submit() {
		// Checks run in order and only the first failure is shown; the message needs at least five
		// characters, so "help" (4) is rejected while "hello" passes.
		if(TomsUtil.isNullOrEmpty(email.getText()) || !TomsUtil.checkEmail(email.getText().toString())) {
			toast(R.string.err_settings_qna_email);
		} else if(TomsUtil.isNullOrEmpty(message.getText()) || message.getText().length() < 5) {
			toast(R.string.err_settings_qna_message);
		} else if(TomsUtil.isNullOrEmpty(replyTo.getText()) || !TomsUtil.checkEmail(replyTo.getText().toString())) {
			toast(R.string.err_settings_qna_replyto);
		} else {
			// Progress is shown before sending and dismissed by the handler on any incoming
			// message.
			showProgress();
			SesData sdata = new SesData(SesData.REQ_CODE_SETTINGS_QNA);
			sdata.putBodyVal("EM", email.getText().toString());
			sdata.putBodyVal("MS", message.getText().toString());
			sdata.putBodyVal("RE", replyTo.getText().toString());
			sdata.setHandler(handler);
			log(".submit : " + sdata);
			TomsManager.sendData(sdata);
		}
	}
	
	private View.OnClickListener click = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch(view.getId()) {
			case R.id.qna_submit : submit(); break;
			case R.id.qna_close : finish(); break;
			}
		}
	};
	
	/**
	 * Created with the no-argument Handler constructor during activity construction, so messages
	 * are handled on the main thread's looper.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			log(".handler : " + msg);
			dismissProgress();
			if(msg.what == SesData.RES_CODE_SETTINGS_QNA) {
				SesData sdata = (SesData) msg.obj;
				// A result of 0 means the inquiry was accepted; every other code goes to
				// toastError.
				if(sdata.getRT() == 0) {
					toast(R.string.msg_settings_qna);
					finish();
				} else {
					TomsUtil.toastError(getBaseContext(), sdata.getRT());
				}
			}
		};
	};
}
