/*
 * Generic list adapter that keeps its own copy of items and, once an OnSlideListener is attached,
 * turns list gestures into refresh and load-more callbacks. Touches on the listener's list view
 * are forwarded to a GestureDetector whose fling and scroll handlers track whether the first row
 * sits at the top; a downward fling held there calls refresh(). The scroll listener calls list()
 * when all rows fit on screen, or after the last row is reached and scrolling settles. Subclasses
 * set layout and override getView.
 */
package net.pelvador.adpt;

import android.content.Context;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import net.pelvador.app.TomsLog;
import net.pelvador.app.TomsManager;
import net.pelvador.io.ImageManager;

public class TomsListAdapter<T> extends BaseAdapter {
	/**
	 * getListView must return the watched list, non-null, whenever a gesture or attach call
	 * reaches it.
	 */
	public interface OnSlideListener {
		void refresh();

		void list();

		AbsListView getListView();
	}

	protected Context context;
	protected LayoutInflater inflater;
	protected int layout;
	protected ImageManager imgManager;

	ArrayList<T> items = new ArrayList<T>();

	private OnSlideListener slide;
	private GestureDetector detector;

	private View.OnTouchListener touch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent e) {
			// Returning false leaves the event unconsumed, so the list still scrolls normally.
			detector.onTouchEvent(e);

			return false;
		}
	};

	private AbsListView.OnScrollListener scroll = new AbsListView.OnScrollListener() {

		boolean isEnd = false;

		@Override
		public void onScroll(AbsListView l, int first, int visibles, int total) {
			if (visibles > 0) {
				// All rows fit on screen, so there is nothing left to scroll to; list() is called
				// whenever this holds.
				if (first == 0 && visibles == total) {
					slide.list();
				} else if (first + visibles == total) {
					isEnd = true;
				}
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView l, int state) {
			// The end flag defers list() until scrolling stops or restarts, so one reach of the
			// bottom yields one call.
			if (isEnd && (state == SCROLL_STATE_IDLE || state == SCROLL_STATE_TOUCH_SCROLL)) {
				isEnd = false;
				slide.list();
			}
		}

    };

	private GestureDetector.SimpleOnGestureListener detect = new GestureDetector.SimpleOnGestureListener() {

		int scrollTop = -1;
		long lastTime = System.currentTimeMillis();

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
			AbsListView list = slide.getListView();

			// lastTime tracks the last moment the list was not at the top, so refresh needs it held there
			// over 100 ms.
			if (scrollTop != 0) {
				lastTime = System.currentTimeMillis();
			}

			if (list.getFirstVisiblePosition() == 0 && list.getChildCount() > 0) {
				// scrollTop is the first row's offset below the top padding; 0 means the list is
				// fully at the top, and -1 marks the first row as off screen.
				scrollTop = list.getChildAt(0).getTop() - list.getPaddingTop();

				// vy > 0 is a downward fling; e.g. if the list was last away from the top at 1000
				// ms and the fling comes at 1050 ms, 50 is not over 100, so no refresh.
				if (scrollTop == 0 && vy > 0 && System.currentTimeMillis() - lastTime > 100) {
					slide.refresh();
				}
			} else {
				scrollTop = -1;
			}

			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
			AbsListView list = slide.getListView();

			if (scrollTop != 0) {
				lastTime = System.currentTimeMillis();
			}

			if (list.getFirstVisiblePosition() == 0 && list.getChildCount() > 0) {
				scrollTop = list.getChildAt(0).getTop() - list.getPaddingTop();
			} else {
				scrollTop = -1;
			}

			return false;
		}

    };

	public TomsListAdapter(Context context, int res, List<T> list) {
		layout = res;
		init(context, list);
	}

    public TomsListAdapter(Context context, List<T> list) {
		init(context, list);
	}

	/**
	 * Copies the given list, so later changes to the caller's list do not reach the adapter; null
	 * yields an empty adapter.
	 */
	private void init(Context context, List<T> list) {
		this.context = context;

		imgManager = TomsManager.getImageManager();

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		items.clear();

		if (list != null) {
			items.addAll(list);
		}
    }

	@Override
	public int getCount() {
		return items.size();
    }

	@Override
	public T getItem(int i) {
		return items.get(i);
    }

	public void add(T t) {
		items.add(t);
    }

	/**
	 * Replaces rather than appends: current items are cleared first, then the view is told to
	 * redraw.
	 */
	public void addAll(List<T> list) {
		items.clear();

		for (int i=0; i < list.size(); i++) {
			items.add(list.get(i));
        }

		notifyDataSetChanged();
    }

	@Override
	public long getItemId(int i) {
		return i;
    }

	@Override
	public View getView(int i, View view, ViewGroup group) {
		return null;
    }

	public void remove(int i) {
		items.remove(i);
    }

	public void clear() {
		items.clear();
    }

	protected void log(String message){
		if(TomsManager.showLogs){
			TomsLog.log(this, message);
		}
	}

	public void setOnSlideListener(OnSlideListener listener) {
		if (listener != null) {
			slide = listener;

			// The detector must exist before the touch listener is installed, since that listener
			// calls it on each event.
			detector = new GestureDetector(context, detect);

			slide.getListView().setOnTouchListener(touch); 
			slide.getListView().setOnScrollListener(scroll); 
		} else {
			detector = null;

			if (slide != null) {
				slide.getListView().setOnTouchListener(null);
				slide.getListView().setOnScrollListener(null);
			}

			slide = null;
		}
	}
		
}
