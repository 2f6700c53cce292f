/*
 * Support question form. The sender email is filled from the current user and locked. Submit
 * checks the sender email, then a message of at least five characters, then the reply-to email,
 * and shows a toast for the first check that fails. If all pass, it sends EM, MS and RE with a
 * progress indicator. The handler hides the progress, then either confirms and closes the screen,
 * or shows the error for the returned code.
 */
package net.pelvador.act.settings;

import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import net.pelvador.R;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsUtil;
import net.pelvador.net.SesData;
import net.pelvador.obj.TomsFragment;

public class QnA extends TomsFragment {
	
	private EditText email, message, replyTo;
	
	private Button submit;
	private ImageView close;
	
	@Override
	public void onCreateView(LayoutInflater inflater, ViewGroup container) {
		View   view    = inflater.inflate(R.layout.settings_qna, container, true);
		setTitle(R.string.title_settings_qna);
		
		submit = (Button)    view.findViewById(R.id.qna_submit);
		email  = (EditText)  view.findViewById(R.id.qna_email);
		message= (EditText)  view.findViewById(R.id.qna_message);
		replyTo= (EditText)  view.findViewById(R.id.qna_replyto);
		close  = (ImageView) view.findViewById(R.id.qna_close);
		
		submit.setOnClickListener(click);
		close.setOnClickListener(click);
		
		email.setText(TomsManager.me.email);
		email.setEnabled(false);
	}

	
	private void submit() {
		if(TomsUtil.isNullOrEmpty(email.getText()) || !TomsUtil.checkEmail(email.getText().toString())) {
			toast(R.string.err_settings_qna_email);
			
		} else if(TomsUtil.isNullOrEmpty(message.getText()) || message.getText().length() < 5) {
			toast(R.string.err_settings_qna_message);
			
		} else if(TomsUtil.isNullOrEmpty(replyTo.getText()) || !TomsUtil.checkEmail(replyTo.getText().toString())) {
			toast(R.string.err_settings_qna_replyto);
			
		} else {
			showProgress();
			SesData data = new SesData(SesData.REQ_CODE_SETTINGS_QNA);
			data.putBodyVal("EM", email.getText().toString());
			data.putBodyVal("MS", message.getText().toString());
			data.putBodyVal("RE", replyTo.getText().toString());
			data.setHandler(handler);
			log(".submit : " + data);
			
			TomsManager.sendData(data);
		}
	}
	
	
	private View.OnClickListener click = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			switch(view.getId()) {
			case R.id.qna_submit: submit(); break;
			case R.id.qna_close:  finish(); break;
			}
		}
	};
	
	private Handler handler = new Handler() {
		
		public void handleMessage(Message msg) {
			log(".handler : " + msg);
			dismissProgress();
			switch(msg.what) {
			
			case SesData.RES_CODE_SETTINGS_QNA:
				SesData data = (SesData) msg.obj;
				// RT 0 means success; any other code is handed to toastError to pick the message.
				if(data.getRT() == 0) {
					toast(R.string.msg_settings_qna);
					finish();
					
				} else {
					
					TomsUtil.toastError(context, data.getRT());
				}
				break;
			}
		};
	};
}
