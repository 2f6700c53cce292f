/*
 * A passcode settings page with an on/off row and an edit row. Editing, or switching the lock on,
 * opens the PasscodeKeypad fragment. Switching it off writes false to both the stored setting and
 * TomsManager.passcodeLock straight away. When the keypad closes, onDetachChild calls setDisplay,
 * which reloads the passcode and resets the checkbox from TomsManager.passcodeLock.
 */
package net.pelvador.act.settings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import net.pelvador.R;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsSettings;
import net.pelvador.obj.CheckedLinearLayout;
import net.pelvador.obj.TomsFragment;

public class Passcode extends TomsFragment
{
	private LinearLayout edit;
	private CheckedLinearLayout check;
    
    private TomsSettings settings;

	public void onCreateView(LayoutInflater inflater, ViewGroup container)
    {
        View view = inflater.inflate(R.layout.settings_passcode, container, true);
        setTitle(R.string.title_settings_passcode);
        
        settings = new TomsSettings(context);
        edit = (LinearLayout) view.findViewById(R.id.passcode_edit);
        check = (CheckedLinearLayout) view.findViewById(R.id.passcode_check);
        
        edit.setOnClickListener(click);
        check.setOnClickListener(click);
        
        setDisplay();
    }
	

    private View.OnClickListener click = new View.OnClickListener()
    {
        public void onClick(View v)
        {
        	switch (v.getId()) {
				case R.id.passcode_edit:
				    goFragment(PasscodeKeypad.class);
					break;
					
				case R.id.passcode_check:
					// The check is flipped first, and the branch then reads its new state. Turning
					// it on stores nothing here. The keypad saves, and setDisplay later rechecks
					// the box from TomsManager.
					check.setChecked(!check.isChecked());
					if(check.isChecked()){
						goFragment(PasscodeKeypad.class);
					}else{
						// The stored setting and the in-memory flag are updated together, so they
						// agree until the next load.
						settings.set(TomsSettings.SettingKey.PasscodeLock, check.isChecked());
						TomsManager.passcodeLock = check.isChecked();
					}
					break;
					
				default:
					break;
			}
        }
    };
    
    
	@Override
	protected void onDetachChild(){
		setDisplay();
	}
    

	private void setDisplay()
	{
		// The passcode is loaded before the flag is read, so the checkbox shows what the keypad
		// just saved.
		TomsManager.loadPasscode();	
		check.setChecked(TomsManager.passcodeLock);
	}
}
