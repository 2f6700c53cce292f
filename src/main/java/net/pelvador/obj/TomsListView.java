/*
 * A ListView that forwards each size change, after the framework has handled it, to an optional
 * listener, so callers can react to new dimensions without subclassing. Drawing is unchanged from
 * ListView.
 */
package net.pelvador.obj;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class TomsListView extends ListView {

    public interface OnSizeChangedListener {
        public void onSizeChanged(int w, int h, int oldw, int oldh);
    }

    private OnSizeChangedListener sizeListener;

    public TomsListView(Context context) {
        super(context);
    }

    public TomsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TomsListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TomsListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The super call runs first, so the listener sees the list after it has applied the new
        // size.
        super.onSizeChanged(w, h, oldw, oldh);
        if (sizeListener != null) {
            sizeListener.onSizeChanged(w, h, oldw, oldh);
        }
    }

    /**
     * Only one listener is kept; a later call replaces it and null stops the reports.
     */
    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        sizeListener = listener;
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        return super.drawChild(canvas, child, drawingTime);
    }
}
