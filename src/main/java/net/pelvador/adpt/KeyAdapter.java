/*
 * Builds a 12-key numeric keypad: keys 1 to 9, a blank key, 0, and an icon key, all sharing the
 * click listener passed to the constructor.
 */
package net.pelvador.adpt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import net.pelvador.R;
import net.pelvador.app.TomsUtil;

public class KeyAdapter extends BaseAdapter {
	Context context;
	final int KEY_COUNT = 12;
	LayoutInflater inflater;
	int layout = R.layout.keypad_item;
	View.OnClickListener click;

	public KeyAdapter(Context context, View.OnClickListener click) {
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.click = click;
		this.context = context;
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Button btn;

		if (convertView == null) {
			convertView = inflater.inflate(layout, parent, false);

			// binding event handler with the button.
			convertView.setOnClickListener(this.click);
		}
		// The tag is position plus one, so the listener can tell keys apart: the digit keys 1 to 9
		// carry their own value, the blank key 10, the 0 key 11 and the icon key 12.
		convertView.setTag(position + 1);
		// The root of the keypad item layout must itself be a Button.
		btn = (Button) convertView;
		// Padding and icon are reset on every bind, because a recycled button may have been the
		// icon key.
		btn.setPadding(0, 0, 0, 0);
		btn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

		if (position < 9) {
			btn.setText(Integer.toString(position + 1));
		} else {
			switch (position) {
			case 9:
				break;
			case 10:
				btn.setText("0");
				break;
			case 11:
				btn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.a003_001_11_myprofile_icon01, 0, 0);
				btn.setPadding(0, TomsUtil.getDimenPixel(context, R.dimen.pixel_25), 0, 0);
				break;
			}
		}

		return convertView;
	}

	public int getCount() {
		return KEY_COUNT;
	}

}
