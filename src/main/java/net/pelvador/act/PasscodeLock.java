/*
 * Asks for a four-digit passcode using an on-screen keypad in a portrait-locked screen. Each digit
 * goes in its own password field, found by the resource ids passcode0 to passcode3, and each
 * field's tag holds its index. A key press fills the focused field and moves focus to the next
 * one. After the last field is filled, the four are joined and compared with TomsManager.passcode,
 * and a match finishes with RESULT_PASSCODE_LOCK.
 */
package net.pelvador.act;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import net.pelvador.R;
import net.pelvador.adpt.KeyAdapter;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsUtil;
import net.pelvador.obj.TomsActivity;

public class PasscodeLock extends TomsActivity {
	private Context context;
	private GridView keypad;

	private final int PASSCODE_LENGTH = 4;
	private EditText[] password_input = new EditText[PASSCODE_LENGTH];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.passcode_lock);

		context = this;
		keypad = (GridView)findViewById(R.id.keypad);
		keypad.setAdapter(new KeyAdapter(context, itemClick));
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		Resources res = getResources();

		for (int i=0; i<PASSCODE_LENGTH; i++) {
			try {
				EditText tv = (EditText)findViewById(res.getIdentifier("passcode"+ i, "id", TomsManager.getContext().getPackageName()));
				// With no input type, the soft keyboard stays closed, so digits come from the
				// keypad grid.
				tv.setInputType(InputType.TYPE_NULL);
				tv.setTransformationMethod(PasswordTransformationMethod.getInstance());
				password_input[i] = tv;
				tv.setOnKeyListener(keyLlistener);
			} catch (Exception e) {
				log(e.toString());
			}
		}
	}

	private View.OnKeyListener keyLlistener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			EditText tv = (EditText)v;
			String text = tv.getText().toString();
			int index = Integer.parseInt(tv.getTag().toString());

			if (event.getAction() == KeyEvent.ACTION_UP) {
				if (keyCode == KeyEvent.KEYCODE_DEL) {
					erasePassword(tv);
				} else if (text.matches("[^0-9]")) {
					tv.setText("");
				} else {
					if (!text.equals("")) {	// number entered
						if (index < password_input.length -1) {
							password_input[index +1].requestFocus();
						}
					}
				}
			}

			return false;
		}
	};

	@Override
	public void onBackPressed() {
		exit();
	}

	private View.OnClickListener itemClick = new View.OnClickListener() {

		@Override
		public void onClick(View button) {
			EditText tv;
			int index;

			try {
				// With nothing focused, or a focused view that is not a tagged field, input goes
				// to the first field.
				tv = (EditText)getCurrentFocus();
				index = Integer.parseInt(tv.getTag().toString());
			} catch (Exception e) {
				tv = password_input[0];
				index = 0;
			}

			// Keypad tags run 10 for a blank key, 11 for the digit 0 and 12 for delete; other tags
			// are the digit itself.
			int tag = Integer.parseInt(button.getTag().toString());
			if (tag == 11) {
				tag = 0;
			}

			if (tag == 10) {	// empty
				return;
			} else if (tag == 12) {	// delete button
				erasePassword(tv);
			} else {
				String inputPasscode;

				tv.setText("");
				tv.append(Integer.toString(tag));

				if (index < password_input.length -1) {
					password_input[index +1].requestFocus();
				}
				if (tv.equals(password_input[PASSCODE_LENGTH - 1])) {	// 입력 종료
					inputPasscode = "";
					for (int i = 0; i < PASSCODE_LENGTH; i++) {
						inputPasscode += password_input[i].getText().toString();
					}

					// An empty earlier field makes the joined string shorter than four, so "5",
					// "", "3", "1" gives "531" and the invalid-passcode toast.
					if (inputPasscode.length() == PASSCODE_LENGTH) {
						if (!inputPasscode.equals(TomsManager.passcode)){
							toast(TomsUtil.getString(R.string.err_passcode_unmatch));
						} else {
							setResult(TomsActivity.RESULT_PASSCODE_LOCK);
							finish();
						}
					} else {
						toast(TomsUtil.getString(R.string.err_passcode_invalid));
					}
				}

			}
		}
	};


	/**
	 * Acts on the focused field, not on the argument. If that field is already empty and is not
	 * the first one, the field before it is cleared and focused, so repeated deletes move
	 * backwards.
	 */
	private void erasePassword(EditText tv) {
		int index;

		try {
			tv = (EditText)getCurrentFocus();
			index = Integer.parseInt(tv.getTag().toString());
		} catch (Exception e) {
			tv = password_input[0];
			index = 0;
		}

		if (tv.getText().toString().equals("") && index > 0) {
			password_input[index -1].setText("");
			password_input[index -1].requestFocus();
		} else {
			tv.setText("");
		}
	}
}
