/*
 * Same popup as its parent but with the push_black layout, plus a static active flag that stays
 * true from content setup until onDestroy.
 */
package net.pelvador.act.messages;

import net.pelvador.R;

public class PushPopupBlack extends PushPopup {
	
	public static boolean active = false;
	
	@Override
	protected void setContentView() {
		super.setContentView(R.layout.push_black);
		active = true;
	}
	
	@Override
	protected void onDestroy() {
		active = false;
		super.onDestroy();
	}
	
}
