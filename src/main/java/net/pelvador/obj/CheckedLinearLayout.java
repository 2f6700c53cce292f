/*
 * A LinearLayout that acts as one Checkable by mirroring its state onto the visible Checkable
 * views inside it. Those views are found on first use and cached. While any exist, the state of
 * the first one is reported as the layout's own; otherwise a private flag is. setChecked pushes
 * the value down, notifies the optional listener when the private flag changes and refreshes the
 * drawable state, and setCheckable turns click-to-flip on or off.
 */
package net.pelvador.obj;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class CheckedLinearLayout extends LinearLayout implements Checkable {

	public CheckedLinearLayout(Context context) {
		super(context);
	}

	public CheckedLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressLint("NewApi")
	public CheckedLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Null until the first state call. The search runs once, so children added or shown later are
	 * not included.
	 */
	private ArrayList<Checkable> checkables = null;
	private boolean checked = false;
	/**
	 * Called only from setChecked, and only when the private flag changes.
	 */
	OnCheckedChangeListener listener;

	private View.OnClickListener click = new View.OnClickListener() {
		// Flips through isChecked, so when checkable children exist the first child's state
		// decides the new value.
		@Override
		public void onClick(View v) {
			((CheckedLinearLayout)v).setChecked(!((CheckedLinearLayout)v).isChecked());
		}
	};
	
	private static final int[] checkedStateSet = { android.R.attr.state_checked };
	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// Asks the parent for room for one extra state and adds state_checked when checked, so
		// selectors can style the checked look.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + checkedStateSet.length);
		if (isChecked()) {
			mergeDrawableStates(drawableState, checkedStateSet);
		}
		return drawableState;
	}

	@Override
	public boolean isChecked() {
		if (getCheckableViews()) {
			return checkables.get(0).isChecked();
		} else {
			return checked;
		}
	}

	@Override
	public void setChecked(boolean checked) {
		// A disabled layout ignores the call, so neither the children nor the flag change.
		if (isEnabled()) {
			boolean tempcheck = this.checked;
			if (getCheckableViews()) {
				for (int i=0; i<checkables.size(); i++) {
					checkables.get(i).setChecked(checked);
				}
			}
			this.checked = checked;
			// Compares the private flag, not the children's state, so a change made directly on a
			// child is not reported here.
			if (tempcheck != this.checked && listener != null) {
				listener.onCheckedChanged(this, this.checked);
			}
			refreshDrawableState();
		}
	}

	public void setCheckable(boolean clickable) {
		if (clickable) {
			setOnClickListener(click);
		} else {
			setOnClickListener(null);
		}
	}
	
	@Override
	public void toggle() {
		// Flips each child but leaves the private flag, the listener and the drawable state
		// untouched.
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
		// After the assignment the list is never null, so true means at least one checkable child
		// was found.
		return checkables != null && checkables.size() > 0;
	}
	private ArrayList<Checkable> getCheckableChildren(ViewGroup view) {
		ArrayList<Checkable> checkableChildren = new ArrayList<Checkable>();
		for (int i = 0; i < view.getChildCount(); i++) {
			View check = view.getChildAt(i);
			if (check.getVisibility() == View.VISIBLE && check instanceof Checkable) {
				checkableChildren.add((Checkable)check);
			}
			if (check instanceof ViewGroup) {
				checkableChildren.addAll(getCheckableChildren((ViewGroup)check));
			}
		}
		return checkableChildren;
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		this.listener = listener;
	}
	public interface OnCheckedChangeListener {
		void onCheckedChanged(Checkable c, boolean checked);
	}
	
}
