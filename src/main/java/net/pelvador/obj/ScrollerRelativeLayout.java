/*
 * Relative layout that slides horizontally between offset 0 and a negative offset that leaves
 * MIN_VIEW_WIDTH dp of the screen uncovered, animated by a Scroller over SCROLL_DURATION ms.
 * scrollLeft and scrollRight start the animation and invalidate. computeScroll then copies each
 * new scroller position into scrollTo and posts another invalidate until the scroller finishes.
 * scroll picks a direction from isVisible, which compares the scroller's current X with
 * -scrollSizeWidth.
 */
package net.pelvador.obj;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import net.pelvador.R;
import net.pelvador.app.TomsLog;
import net.pelvador.app.TomsManager;

public class ScrollerRelativeLayout extends RelativeLayout {
    private final int SCROLL_DURATION = 300;
    private int MIN_VIEW_WIDTH = 65;

    private Scroller scroller;

    private int scrollSizeWidth;
    private int screenWidth;
    private float density;

    private Context context;
    private TypedArray ta;

    public ScrollerRelativeLayout(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public ScrollerRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        ta = context.obtainStyledAttributes(attrs, R.styleable.net_pelvador_obj_ScrollerLinearLayout);
        if (ta != null) {
            float d = context.getResources().getDisplayMetrics().density;
            // The dimension comes back in px, with a default of 65 dp converted to px, and is
            // divided by density so MIN_VIEW_WIDTH stays in dp; e.g. 130 px at density 2 gives 65.
            MIN_VIEW_WIDTH = Math.round(ta.getDimension(0, MIN_VIEW_WIDTH * d) / d);
            ta.recycle();
            ta = null;
        }

        init();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (ta != null)
            ta.recycle();
    }

    public void init() {
        scroller = new Scroller(context);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        screenWidth = display.getWidth();

        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        density = metrics.density;

        // Example: a 1080 px screen at density 3 with 65 dp gives 1080 - 195 = 885 px of travel.
        scrollSizeWidth = (int) (screenWidth - MIN_VIEW_WIDTH * density);

        this.invalidate();
    }

    public void scroll() {
        animationStart();
    }

    public void scrollLeft() {
        if (getVisibility() != VISIBLE)
            setVisibility(VISIBLE);

        if (scroller.getCurrX() < 0) {
            // The dx of -currX always ends the scroll at 0; e.g. from -885 it moves by +885.
            scroller.startScroll(scroller.getCurrX(), scroller.getCurrY(), -1 * scroller.getCurrX(), 0, SCROLL_DURATION);
            invalidate();
        }
    }

    public void scrollRight() {
        if (getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
        }

        // This starts only from X >= 0 and ends at -scrollSizeWidth, e.g. -885.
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
        if (isVisible()) { // 보이는 경우
            scrollRight();
        } else { // 안보이는 경우
            scrollLeft();
        }
    }

    public boolean isVisible() {
        log(".isVisible : screenWidth=" + screenWidth + ", scrollSizeWidth=" + scrollSizeWidth + ", X=" + scroller.getCurrX());
        // This is also true partway through an animation; at rest at 0 it is true, so scroll()
        // calls scrollRight.
        return (-1 * scrollSizeWidth) < scroller.getCurrX(); // left 스크롤 되서 보임
    }

    private void log(String str) {
        if (TomsManager.showLogs) {
            TomsLog.log(this, str);
        }
    }
}
