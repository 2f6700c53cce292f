/*
 * A page that shows the signed-in user's email and has a button to send that address a password
 * email. The button sends one request carrying the email, and the Handler takes the reply. On
 * success it shows a toast and returns to the intro screen.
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
import net.pelvador.obj.TomsFragment;

public class Password extends TomsFragment
{
    private TextView email;
    private Button send;

    public void onCreateView(LayoutInflater inflater, ViewGroup container)
    {
        View v = inflater.inflate(R.layout.settings_password, container, true);
        setTitle(R.string.title_settings_password);

        email = (TextView) v.findViewById(R.id.email);
        send = (Button) v.findViewById(R.id.send);

        email.setText(TomsManager.me.email);

        send.setOnClickListener(click);
    }

    private View.OnClickListener click = new View.OnClickListener()
    {
        public void onClick(View v)
        {
        	send();
        }
    };

    
    private void send(){
        
        // The request shows no progress indicator, yet the handler still calls dismissProgress.
        // The address comes from TomsManager.me and is sent under "EM".
        SesData ys = new SesData(SesData.REQ_CODE_ACCOUNT_PASSWORD);
        ys.putBodyVal("EM", TomsManager.me.email);
        ys.setHandler(handler);
        TomsManager.sendData(ys);
    }
    
    
    private Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
        	// Progress is dismissed before the result is checked, so it runs for every message.
        	activity.dismissProgress();
        	
            if (msg.what == SesData.RES_CODE_ACCOUNT_PASSWORD)
            {
                SesData s = (SesData) msg.obj;
                // Only RT 0 has an effect. Any other result leaves the user on this page with no
                // message.
                if (s.getRT() == 0) {
                    toast(R.string.settings_password_email_sent);
                    activity.intro();
                }
            }
        }
    };
    
}
