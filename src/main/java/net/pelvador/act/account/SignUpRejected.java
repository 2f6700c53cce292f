/*
 * Screen shown after a rejected sign-up, which sends the user back to SignUp2 to try again. The
 * member comes from the "profile" extra; failing that, it is rebuilt from the stored email and
 * password. Any click passes the member, when one was found, to SignUp2 and closes this screen.
 */
package net.pelvador.act.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import net.pelvador.R;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsMember;
import net.pelvador.app.TomsSettings;
import net.pelvador.app.TomsUtil;
import net.pelvador.obj.TomsActivity;

public class SignUpRejected extends TomsActivity {	
	private TomsMember member;
    private TomsSettings settings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.signup_rejected);
		settings = TomsManager.getSettings();
		Intent intent = getIntent();
		Bundle args = intent.getExtras();
		if (args != null && args.containsKey("profile")) {
			member = args.getParcelable("profile");
		}
		else if(!TomsUtil.isNullOrEmpty(settings.get(TomsSettings.SettingKey.Email))&&
				!TomsUtil.isNullOrEmpty(settings.get(TomsSettings.SettingKey.Password))){
			member=new TomsMember(settings.get(TomsSettings.SettingKey.Email),
					settings.get(TomsSettings.SettingKey.Password));
		}
	}
	
	public void onClick(View v) {
		Bundle bundle = new Bundle();
		if (member != null) {
			bundle.putParcelable("profile", member);
		}
		goActivity(SignUp2.class, bundle);
		finish();
	}
}
