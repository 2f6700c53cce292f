/*
 * A two-step screen for setting a four-digit passcode: the user enters it, then enters it again to
 * confirm. Four masked boxes are filled from an on-screen key grid (itemClick) or from hardware
 * keys (keyLlistener). The focused box's tag gives its index. When the last box is filled, step 1
 * keeps the digits and clears the boxes. Step 2 compares the digits with the kept ones and, if
 * they match, saves in the background and closes. The screen is locked to portrait while shown and
 * unlocked in onDestroy.
 */
package net.pelvador.act.settings;

import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import net.pelvador.R;
import net.pelvador.adpt.KeyAdapter;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsSettings;
import net.pelvador.app.TomsUtil;
import net.pelvador.obj.TomsActivity;
import net.pelvador.obj.TomsFragment;

public class PasscodeKeypad extends TomsFragment 
{
	/**
	 * This count sets the array size and the loops. The layout must have matching ids passcode0
	 * through passcode3.
	 */
	private final int PASSCODE_LENGTH = 4;
	
	private GridView keypad;	
	private TextView guide1;
	private String password = new String();
	private TomsSettings settings;
	/**
	 * Step 1 is the first entry and step 2 is the confirmation.
	 */
	private int step = 1;
	
	private EditText[] password_input = new EditText[PASSCODE_LENGTH];
	
	public void onCreateView(LayoutInflater inflater, ViewGroup container){
		View view = inflater.inflate(R.layout.settings_passcode_keypad, container, true);
		setTitle(R.string.title_settings_passcode);

		Resources res = getResources();
		settings = new TomsSettings(context);

		guide1 = (TextView) view.findViewById(R.id.desc);
		keypad = (GridView) view.findViewById(R.id.keypad);
		keypad.setAdapter(new KeyAdapter(context, itemClick));

		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		for(int i = 0; i < PASSCODE_LENGTH; ++ i){
			try{
				// Box ids are looked up by name. If a lookup or cast fails, the error is logged
				// and that array slot stays null.
				EditText input = (EditText)view.findViewById(res.getIdentifier("passcode" + i, "id", TomsManager.getContext().getPackageName()));
				// TYPE_NULL keeps the system keyboard away, so digits come from the key grid.
				input.setInputType(InputType.TYPE_NULL);
				input.setTransformationMethod(PasswordTransformationMethod.getInstance());
				password_input[i] = input;
				input.setOnKeyListener(keyLlistener);
			}catch(Exception e){
				log(e.toString());
			}
		}

		password_input[0].requestFocus();
	}


	@Override
	public void onDestroy(){
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		super.onDestroy();
	}

	
	private void save(String s){
        // On a background thread this writes the passcode and the lock flag to settings and sets
        // the three in-memory flags. Back on the main thread it shows a toast and finishes the
        // fragment.
        new AsyncTask<String, Void, Boolean>(){
            protected Boolean doInBackground(String... params) {
                settings.set(TomsSettings.SettingKey.Passcode, password);
                settings.set(TomsSettings.SettingKey.PasscodeLock, true);
                TomsManager.passcode = password;
                TomsManager.passcodeLock = true;
                TomsActivity.passcodeLock = true;
            	return true;
            }
            
            protected void onPostExecute(Boolean b){
                if(b) toast(TomsUtil.getString(R.string.msg_saved));
            	finish();
            }
        }.execute(s);
	}
	
	
	private View.OnClickListener itemClick = new View.OnClickListener() {
		public void onClick(View v){
			EditText ep;
			int nth;

			try{
				// The box to fill is whichever one has focus. If nothing has focus, or the focused
				// view is not a tagged EditText, the first box is used.
				ep = (EditText)activity.getCurrentFocus();
				nth = Integer.parseInt((ep.getTag().toString()));
			}catch(Exception e){
				ep = password_input[0];
				nth = 0;
			}

			int num = Integer.parseInt(v.getTag().toString());

			// Grid tags map as follows: 11 enters "0", 10 is ignored and 12 erases. Any other tag
			// is entered as its own digit, so tag 7 enters "7".
			if(num == 11) num = 0;
			if(num == 10) return;
			if(num == 12) erasePassword(ep);
			else{
				// Clearing before appending keeps each box at one digit.
				ep.setText("");
				ep.append(Integer.toString(num));

				// Focus moves to the next box. On the last box, focus stays put.
				if(nth < password_input.length-1){
					password_input[nth+1].requestFocus();
				}

				// The code is assembled only when the box just filled is the last one. For
				// example, boxes "1","2","3","4" give "1234", while "1","","3","4" give "134",
				// which fails the length check below.
				if(ep.equals(password_input[PASSCODE_LENGTH-1])){
					String pw = "";
					for(int i = 0; i < PASSCODE_LENGTH; ++i){
						pw = pw + password_input[i].getText().toString();
					}

	    			if(step == 1){
	    				if(pw.length() == PASSCODE_LENGTH){
	    					password = pw; // Save for next step.
	    					// All boxes are cleared, focus returns to the first box and the guide
	    					// text changes for the confirmation step.
	    					for(int i = PASSCODE_LENGTH-1; i > -1; --i){
	    						password_input[i].setText("");
	    					}
	    					password_input[0].requestFocus();
	    					guide1.setText(TomsUtil.getString(R.string.settings_passcode_desc2));
	    					step = 2;
	    				}else{
	    					toast(TomsUtil.getString(R.string.err_passcode_invalid));
	    				}
	    			}else if(step == 2){
	    				if(pw.length() == PASSCODE_LENGTH){
	    					if(pw.equals(password)){
	    						// Move focus away and back before saving.
	    						password_input[(nth==0)?PASSCODE_LENGTH:0].requestFocus();
	    						ep.requestFocus();
	    						save(password);
	    					}else{
	    						// A mismatch only shows a toast. The screen stays in step 2 with
	    						// the boxes still filled.
	    						toast(TomsUtil.getString(R.string.err_passcode_unmatch));
	    					}
	    				}else{
	    					toast(TomsUtil.getString(R.string.err_passcode_invalid));
	    				}
	    			}
				}
			}
		}
	};
	

	private View.OnKeyListener keyLlistener = new View.OnKeyListener(){
		// Key events are handled on key-up only. The method returns false, so the event is never
		// marked as consumed.
		public boolean onKey(View v, int keyCode, KeyEvent event){
			EditText e = (EditText)v;
			String s = e.getText().toString();
    		int nth = Integer.parseInt(e.getTag().toString());	

    		if(event.getAction() == KeyEvent.ACTION_UP){    			
    			if(keyCode == KeyEvent.KEYCODE_DEL){
    				erasePassword(e);
    			}else if(s.matches("[^0-9]")){
    				e.setText("");
    			}else if(!s.equals("")){
					// A box that holds a digit moves focus forward, except on the last box.
					if(nth < (password_input.length-1)){
	    				password_input[nth+1].requestFocus();
	    			}
    			}
    		}
    		return false;
		}
	};	
	

	/**
	 * The method works on the focused box, not on its parameter. If that box is empty and is not
	 * the first one, the previous box is cleared and focused. Otherwise the focused box itself is
	 * cleared. Example: with focus on an empty third box (nth 2), the second box is cleared and
	 * gets focus.
	 */
	private void erasePassword(EditText et){
		EditText ep;
		int nth = 0;

		try{
			ep = (EditText)activity.getCurrentFocus();
			nth = Integer.parseInt((ep.getTag().toString()));
		}catch(Exception e){
			ep = password_input[0];
		}
		
		String s = ep.getText().toString();

		if(s.equals("") && nth > 0){
			password_input[nth-1].setText("");
			password_input[nth-1].requestFocus();
		}else{
			ep.setText("");
		}
	}	
}
