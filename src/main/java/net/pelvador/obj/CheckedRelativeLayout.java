/*
 * A RelativeLayout that acts as one Checkable by forwarding setChecked and toggle to the visible
 * Checkable views inside it, which are found once on first use and cached. Unlike the linear
 * version, isChecked reports only its own flag, and it has no listener or drawable-state handling.
 */
package net.pelvador.obj;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class CheckedRelativeLayout  extends RelativeLayout implements Checkable {

	public CheckedRelativeLayout(Context context) {
		super(context);
	}

	public CheckedRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CheckedRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Filled by the first setChecked or toggle, so children added later are not seen.
	 */
	private ArrayList<Checkable> checkables = null;
	private boolean checked = false;

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void setChecked(boolean checked) {
		// Ignored while disabled, and the flag is left as it was.
		if (isEnabled()) {
			if (getCheckableViews()) {
				for (int i=0; i<checkables.size(); i++) {
					checkables.get(i).setChecked(checked);
				}
			}
			this.checked = checked;
		}
	}

	@Override
	public void toggle() {
		// Flips the children only, and the flag read by isChecked stays as it was.
		if (isEnabled()) {
			if (getCheckableViews()) {
				for (int i=0; i<checkables.size(); i++) {
					checkables.get(i).toggle();
				}
			}
		}
	}

	private boolean getCheckableViews() {
		if (checkables == null) {
			checkables = getCheckableChildren(this);
		}
		return checkables != null && checkables.size() > 0;
	}
	private ArrayList<Checkable> getCheckableChildren(ViewGroup view) {
		ArrayList<Checkable> checkableChildren = new ArrayList<Checkable>();
		for (int i = 0; i < view.getChildCount(); i++) {
			View check = view.getChildAt(i);
			// Hidden checkables are skipped, but hidden ViewGroups are still searched.
			if (check.getVisibility() == View.VISIBLE && check instanceof Checkable) {
				checkableChildren.add((Checkable)check);
			}
			if (check instanceof ViewGroup) {
				checkableChildren.addAll(getCheckableChildren((ViewGroup)check));
			}
		}
		return checkableChildren;
	}

}
