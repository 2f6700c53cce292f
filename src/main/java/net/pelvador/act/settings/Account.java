/*
 * An account settings page that shows the signed-in email and offers sign-out and account closing.
 * One click listener serves both the page buttons and the confirmation alert's buttons, told apart
 * by view id. The close button only shows the alert. The alert's OK button calls closeAccount,
 * which sends a close request. The Handler takes the reply: on success it clears the stored email
 * and returns to the intro screen.
 */
package net.pelvador.act.settings;

import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import net.pelvador.R;
import net.pelvador.app.TomsManager;
import net.pelvador.net.SesData;
import net.pelvador.obj.TomsAlert;
import net.pelvador.obj.TomsFragment;

public class Account extends TomsFragment 
{
    private TextView email;
    private Button signout;
    private Button close;

    private TomsAlert alert;
    
    public void onCreateView(LayoutInflater inflater, ViewGroup container)
    {
        View v = inflater.inflate(R.layout.settings_account, container, true);
        setTitle(R.string.title_settings_account);

        // The alert is rebuilt on each view creation and shares the page's listener, so its
        // alert_ok and alert_close ids reach the switch below.
        alert = new TomsAlert(activity);
        alert.setOnPositiveListener(click);
        alert.setMessage(R.string.msg_account_delete);
        
        email = (TextView) v.findViewById(R.id.email);
        signout = (Button) v.findViewById(R.id.signout);
        close = (Button) v.findViewById(R.id.close);

        email.setText(TomsManager.me.email);
        
        signout.setOnClickListener(click);
        close.setOnClickListener(click);
    }


    private View.OnClickListener click = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            switch (v.getId()) {
                case R.id.alert_ok:
                	closeAccount();
                	break;
                case R.id.alert_close:
                	alert.dismiss();
                	break;
                case R.id.signout:
                    activity.intro();
                    break;
                case R.id.close:
                	alert.show();
                    break;
                default:
                    break;
            }
        }
    };

    
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// Dismissing here keeps a still-open confirmation dialog from outliving the fragment.
		if(alert != null){
			alert.dismiss();
		}
	}
	
	
	private void closeAccount(){
		// A progress indicator is shown before sending. The handler hides it whatever reply
		// arrives.
		showProgress();
		SesData ys = new SesData(SesData.REQ_CODE_ACCOUNT_CLOSE);
        ys.setHandler(handler);
        TomsManager.sendData(ys);
	}
	
	
	private Handler handler = new Handler(){
		public void handleMessage(Message msg)
		{
			// Progress is hidden before the result code is checked, so it clears even for codes
			// that are otherwise ignored.
			dismissProgress();

			if (msg.what == SesData.RES_CODE_ACCOUNT_CLOSE) {
				SesData ys = (SesData) msg.obj;
				// RT 0 means the account was closed. Timeout gets its own toast, and any other
				// code does nothing.
				if(ys.getRT() == 0){
					toast(R.string.msg_deleted);

					// The stored email is cleared before returning to intro, so the intro screen
					// does not see the closed account's address.
					TomsManager.clearEmail();
					activity.intro();
				}
				else if (ys.getRT() == SesData.RESULT_TIMEOUT) {
	                 toast(R.string.err_timeout);
	            }
			}
		}
	};
}
