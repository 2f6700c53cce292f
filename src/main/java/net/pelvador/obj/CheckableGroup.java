/*
 * A LinearLayout that treats its visible Checkable descendants, at any depth, as one choice group.
 * On attach it gathers them, checks the first one in single-choice mode when nothing is chosen
 * yet, and hooks a shared change listener that unchecks the previous choice and reports each
 * change. Tags on the children act as values: setCheckedByTags applies a comma-separated list and
 * getSerializedCheckedTags reads one back. Tag tasks made before the first layout wait in a queue
 * until layout has run.
 */
package net.pelvador.obj;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import java.util.ArrayList;

import net.pelvador.app.TomsLog;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsUtil;

public class CheckableGroup extends LinearLayout {

	private ArrayList<Checkable> checkables = new ArrayList<Checkable>();
	/**
	 * The child that changed most recently. In single-choice mode the listener unchecks it when a
	 * different child changes.
	 */
	Checkable checkedView = null;
	private boolean singleChoiceMode = true;
	/**
	 * Tag tasks created before the first layout, which onLayout drains.
	 */
	private ArrayList<Runnable> tasks = new ArrayList<Runnable>();
	/**
	 * Set true by the first onLayout, after which setCheckedByTags posts its task directly.
	 */
	private boolean onAttached = false;
	private OnCheckedListener listener = null;

	public CheckableGroup(Context context) {
		super(context);
	}

	public CheckableGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressLint("NewApi")
	public CheckableGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Tasks queued by setCheckedByTags are posted to the UI thread here, after the first layout,
	 * and each runs only once because the list is cleared afterwards.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		for (Runnable task : tasks) {
			post(task);
		}
		tasks.clear();
		onAttached = true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Rebuilt on every attach, so children added or hidden while detached are picked up only
		// on the next attach.
		checkables = getCheckableChildren(this);
		// A default is picked only when no choice was recorded, so a group reattached after a
		// change keeps its choice.
		if (checkables.size() > 0 && checkedView == null && singleChoiceMode) {
			checkedView = checkables.get(0);
			checkables.get(0).setChecked(true);
		}
		// Each collected child is cast to CompoundButton, so the group expects its checkables to
		// be compound buttons.
		for (Checkable ce : checkables) {
			((CompoundButton)ce).setOnCheckedChangeListener(check);
		}
	}

	public View getCheckedView() {
		return (View)checkedView;
	}

	/**
	 * Unlike getCheckedView, this reads the current state of every collected child, which also
	 * suits multiple-choice mode.
	 */
	public ArrayList<View> getCheckedViews() {
		ArrayList<View> checkedList = new ArrayList<View>();
		for (Checkable c : checkables) {
			if (c.isChecked()) {
				checkedList.add((View)c);
			}
		}
		return checkedList;
	}
	
	public String getSerializedCheckedTags() {
		String tags = null;
		for (Checkable c : checkables) {
			if (c.isChecked()) {
				View v = (View)c;
				if (v.getTag() != null) {
					// Each tag is prefixed with a comma, so checked tags "a" then "b" build ",a"
					// and then ",a,b".
					tags = new StringBuilder().append(tags == null ? "" : tags).append(",").append(v.getTag().toString()).toString();
				}
			}
		}
		// Dropping the leading comma gives "a,b". The result is null when no checked child has a
		// tag.
		return tags != null && tags.length() > 0 ? tags.substring(1) : tags;
	}
	
	public void setSingleChoiceMode(boolean singleChoice) {
		singleChoiceMode = singleChoice;
	}

	public void setCheckedByTags(final String tags) {
		if (!TomsUtil.isNullOrEmpty(tags)) {
			Runnable task = new Runnable() {
				@Override
				public void run() {
					for (Checkable checkable : checkables) {
						// A child is checked when its tag followed by a comma occurs in the list
						// with a comma appended. With "a,b", a child tagged "b" finds "b," in
						// "a,b," and is checked. Untagged children are unchecked.
						checkable.setChecked(tags != null && ((View)checkable).getTag()!=null ? (tags + ",").indexOf(((View)checkable).getTag().toString() + ",") > -1 : false);
					}
				}
			};
			// Before the first layout the children are not collected yet, so the task waits for onLayout
			if (onAttached) {
				post(task);
			} else {
				tasks.add(task);
			}
		}
	}

	public void setOnCheckedListener(OnCheckedListener listener) {
		this.listener = listener;
	}
	public interface OnCheckedListener {
		public void onChecked(View view);
	}

	private ArrayList<Checkable> getCheckableChildren(ViewGroup view) {
		ArrayList<Checkable> checkableChildren = new ArrayList<Checkable>();
		for (int i = 0; i < view.getChildCount(); i++) {
			View check = view.getChildAt(i);
			// Hidden checkables are skipped, but hidden ViewGroups are still searched below.
			if (check.getVisibility() == View.VISIBLE && check instanceof Checkable) {
				checkableChildren.add((Checkable)check);
			}
			if (check instanceof ViewGroup) {
				checkableChildren.addAll(getCheckableChildren((ViewGroup)check));
			}
		}
		return checkableChildren;
	}

	private CompoundButton.OnCheckedChangeListener check = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton c, boolean checked) {
			log(".onCheckedChanged");
			// Unchecking the previous child fires this listener again for that child. It then
			// equals checkedView, so the nested call stops there, and the outer call records c as
			// the new choice.
			if (!c.equals(checkedView) && singleChoiceMode) checkedView.setChecked(false);
			checkedView = c;
			// The listener hears every change, including the nested one for the unchecked child,
			// so it can receive a view that is no longer checked.
			if (listener != null) listener.onChecked((View)checkedView);
		}
	};

	protected void log(String message) {
		// Plain messages are written only when the shared flag allows it, while the overload with
		// an exception always logs.
		if (TomsManager.showLogs) TomsLog.log(this, message);
	}
	protected void log(String message, Throwable ex) {
		TomsLog.log(this, message, ex);
	}
	
}
