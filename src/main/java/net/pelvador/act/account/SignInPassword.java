/*
 * Password-reset screen that sends the typed email as "EM" in an account-password request through
 * TomsManager and handles the reply on its Handler. A result of 0 shows a sent message and closes
 * the screen. An unknown-email code shows an error, and any other code is ignored.
 */
package net.pelvador.act.account;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import net.pelvador.R;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsUtil;
import net.pelvador.net.SesData;
import net.pelvador.obj.TomsActivity;

public class SignInPassword extends TomsActivity {
	private EditText email;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.signin_password);
		
		email = (EditText) findViewById(R.id.email);
	}

	public void onClick(View view) {
		int id = view.getId();
		if(id == R.id.send_password) {
			String email = this.email.getText().toString();
			
			if(TomsUtil.isNullOrEmpty(email)) {
				toast(R.string.err_signup_email_null);
			} else {
				send(email);
			}
		}
	}

	private void send(String email) {
		// This guard repeats the onClick check, so send() never issues a request with an empty
		// email.
		if(TomsUtil.isNullOrEmpty(email)) {
			return;
		}
		
		SesData sdata = new SesData(SesData.REQ_CODE_ACCOUNT_PASSWORD);
		sdata.putBodyVal("EM", email);
		sdata.setHandler(handler);
		TomsManager.sendData(sdata);
	}
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			dismissProgress();
			log(".handleMessage : " + msg);
			
			// Messages with any other what code are logged and otherwise dropped.
			if(msg.what == SesData.RES_CODE_ACCOUNT_PASSWORD) {
				SesData sdata = (SesData) msg.obj;
				if(sdata.getRT() == 0) {
					toast(R.string.settings_password_email_sent);
					finish();
				} else if(sdata.getRT() == SesData.RESULT_UNKNOWN_EMAIL) {
					toast(R.string.err_signin_email_unknown);
				}
			}
		}
	};
}
