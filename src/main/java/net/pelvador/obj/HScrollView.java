/*
 * A HorizontalScrollView that reports every scroll-position change to one optional listener, after
 * the base class has handled it.
 */
package net.pelvador.obj;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class HScrollView extends HorizontalScrollView {

	public HScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public HScrollView(Context context) {
		super(context);
	}

	public HScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public void onScrollChanged(int x, int y, int oldx, int oldy)
	{
		super.onScrollChanged(x, y, oldx, oldy);
		// Passes the new and previous scroll offsets through unchanged. Nothing is sent when no
		// listener is set.
		if (scrollListener != null) scrollListener.onScrollChanged(x, y, oldx, oldy);
	}

	private OnScrollChangedListener scrollListener;
	/**
	 * Holds a single listener, so a new one replaces the old and null stops the callbacks.
	 */
	public void setOnScrollChangedListener(OnScrollChangedListener listener) {
		this.scrollListener = listener;
	}
	public interface OnScrollChangedListener {
		public void onScrollChanged(int x, int y, int oldx, int oldy);
	}
	
}
