/*
 * Builds a list dialog from a string-array resource, with the given click listener handling item
 * choices. The AlertDialog is created on the first show and reused after that, so title changes go
 * to the builder before then and to the dialog afterwards. A free tag lets callers attach their
 * own data to the menu.
 */
package net.pelvador.obj;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class MenuDialog {
	Context context;
	AlertDialog dialog;
	AlertDialog.Builder builder;
	/**
	 * Not used by the dialog; it only carries caller data.
	 */
	Object tag;
	
	public MenuDialog(Context context, String title, int stringArray, DialogInterface.OnClickListener listener) {
		this.context = context;
		builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setItems(context.getResources().getStringArray(stringArray), listener);
	}

	public MenuDialog(Context context, int stringArray, DialogInterface.OnClickListener listener) {
		this.context = context;
		builder = new AlertDialog.Builder(context);
		builder.setItems(context.getResources().getStringArray(stringArray), listener);
	}

	public void setTitle(String title) {
		if (dialog == null) {
			builder.setTitle(title);
		} else {
			dialog.setTitle(title);
		}
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public Object getTag() {
		return tag;
	}
	
	public void show() {
		// Later shows reuse the same dialog, so builder changes made after the first show have no
		// effect.
		if (dialog == null) dialog = builder.create();
		dialog.show();
	}
	
	public void dismiss() {
		// Does nothing before the first show.
		if (dialog != null) dialog.dismiss();
	}
	
	public boolean isShowing() {
		return dialog != null ? dialog.isShowing() : false;
	}

}
