/*
 * A horizontal scroll view that reports drags past its left or right edge to an optional listener,
 * with -1 for left and 1 for right. It also counts consecutive overscroll calls at each edge,
 * resetting a count whenever the position leaves that edge, though the counts are only logged.
 */
package net.pelvador.obj;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import net.pelvador.app.TomsLog;

public class TomsHorizontalScrollView extends HorizontalScrollView {

    public interface OnOverScrolledListener {
        public void OnOverScrolled(int scrollX, int scrollY, int direction);
    }

    private OnOverScrolledListener overscroll;

    private int leftCount = 0;
    private int rightCount = 0;

    public TomsHorizontalScrollView(Context context) {
        super(context);
    }

    public TomsHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TomsHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TomsHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Holds the largest reachable scrollX, recomputed on each call; -1 until the first overscroll.
     */
    private int width = -1;

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);

        // The right edge is the scroll range: how far the content reaches past the view.
        width = computeHorizontalScrollRange() - getWidth();

        // scrollX of 0 or less is at or past the left edge; with range 1000 and view width 400,
        // 600 or more is at the right edge.
        if (scrollX <= 0) {
            leftCount++;
        } else {
            leftCount = 0;
        }

        if (scrollX >= width) {
            rightCount++;
        } else {
            rightCount = 0;
        }

        TomsLog.log(TomsHorizontalScrollView.class,
                ".onOverScrolled : " + scrollX + ",  " + clampedX + ",  " + leftCount + ", " + rightCount);

        // Only clamped scrolls strictly beyond an edge are reported, so resting exactly at 0 or at
        // the maximum does not call the listener.
        if (overscroll != null && clampedX) {
            if (scrollX < 0) {
                overscroll.OnOverScrolled(scrollX, scrollY, -1);
            }
            if (scrollX > width) {
                overscroll.OnOverScrolled(scrollX, scrollY, 1);
            }
        }
    }

    public void setOnOverScrolledListener(OnOverScrolledListener listener) {
        overscroll = listener;
    }
}
