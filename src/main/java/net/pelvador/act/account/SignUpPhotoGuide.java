/*
 * Static screen showing the sign-up photo guide layout, opened from SignUp2's guide button.
 */
package net.pelvador.act.account;

import android.os.Bundle;

import net.pelvador.R;
import net.pelvador.obj.TomsActivity;

public class SignUpPhotoGuide extends TomsActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signup_photo_guide);
	}
}
