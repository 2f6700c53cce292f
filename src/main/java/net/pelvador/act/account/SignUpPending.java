/*
 * Screen shown while the profile photo awaits review. It keeps the member passed in the "profile"
 * extra and, on any click, reopens SignUp2 with that member and closes itself.
 */
package net.pelvador.act.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import net.pelvador.R;
import net.pelvador.app.TomsMember;
import net.pelvador.obj.TomsActivity;

public class SignUpPending extends TomsActivity {	
	private TomsMember member;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.signup_pending);
		Intent intent = getIntent();
		Bundle args = intent.getExtras();
		if(args != null && args.containsKey("profile")) {
			member = args.getParcelable("profile");
		}
	}
	
	public void onClick(View v) {
		Bundle bundle = new Bundle();
		// Without a member the bundle is empty, and SignUp2 then binds no views.
		if (member != null) {
			bundle.putParcelable("profile", member);
		}
		goActivity(SignUp2.class, bundle);
		finish();
	}
}
