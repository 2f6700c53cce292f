package net.pelvador.obj;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Scroller;

import net.pelvador.R;
import net.pelvador.app.TomsLog;
import net.pelvador.app.TomsManager;

/**
 * LinearLayout that slides its content to the right, leaving minViewWidth of it on screen, and
 * back. Main uses it as the panel over the menu, and TomsFragment as the holder of a child screen
 * (minViewWidth 0, so it slides fully away).
 */
public class ScrollerLinearLayout extends LinearLayout {
	private final int SCROLL_DURATION = 300;
	private final int MIN_VIEW_WIDTH = 65; // dp

	private Scroller scroller;

	private int scrollSizeWidth;
	private int screenWidth;
	private float density;

	/**
	 * The minViewWidth attribute in pixels, or -1 when the layout gives none and MIN_VIEW_WIDTH
	 * applies.
	 */
	private int minViewWidth = -1;

	private Context context;

	public ScrollerLinearLayout(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public ScrollerLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.net_pelvador_obj_ScrollerLinearLayout);
		if (ta != null) {
			// Already in pixels, so it is not scaled by the density again.
			minViewWidth = ta.getDimensionPixelSize(R.styleable.net_pelvador_obj_ScrollerLinearLayout_minViewWidth, -1);
			ta.recycle();
		}

		init();
	}

	public void init() {
		scroller = new Scroller(context);

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		screenWidth = display.getWidth();

		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		density = metrics.density;

		// Slide distance is the screen width less the part that stays visible.
		scrollSizeWidth = screenWidth - (minViewWidth > -1 ? minViewWidth : (int) (MIN_VIEW_WIDTH * density));

		this.invalidate();
	}

	public void scroll() {
		animationStart();
	}

	public void scrollLeft() {
		if (getVisibility() != VISIBLE)
			setVisibility(VISIBLE);

		// Moves back to X = 0 from a negative offset, or while a slide-away runs or is not yet computed.
		if (scroller.getCurrX() < 0 || scroller.getFinalX() < 0) {
			scroller.startScroll(scroller.getCurrX(), scroller.getCurrY(), -1 * scroller.getCurrX(), 0, SCROLL_DURATION);
			invalidate();
		}
	}

	public void scrollRight() {
		if (getVisibility() != VISIBLE) {
			setVisibility(VISIBLE);
		}

		// Starts only from X >= 0, so repeated calls never slide past -scrollSizeWidth.
		if (scroller.getCurrX() >= 0) {
			scroller.startScroll(scroller.getCurrX(), scroller.getCurrY(), -1 * scrollSizeWidth, 0, SCROLL_DURATION);
			invalidate();
		}
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}

	private void animationStart() {
		// Toggles: slides away when shown and back when hidden.
		if (isVisible()) {
			scrollRight();
		} else {
			scrollLeft();
		}
	}

	public boolean isVisible() {
		log(".isVisible : screenWidth=" + screenWidth + ", scrollSizeWidth=" + scrollSizeWidth + ", X=" + scroller.getCurrX());
		// X runs from 0 (shown) down to -scrollSizeWidth (slid away); only the end point is hidden.
		return (-1 * scrollSizeWidth) < scroller.getCurrX();
	}

	private void log(String str) {
		if (TomsManager.showLogs) {
			TomsLog.log(this, str);
		}
	}
}
