/*
 * Releases the references held by an Android view tree so it can be freed. Each public entry point
 * takes a view, either directly or looked up by id in an Activity, and strips it with unbindView.
 * For a ViewGroup it then walks the children recursively with clearChildViews. Children are
 * detached from their containers, but the root view itself stays attached to its parent.
 */
package kr.co.priretec.remonsdk.util;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

public class ViewUnbindHelper {
    /**
     * 해당 뷰에 들어 있는 모든 자원을 해제한다.
     * 자식 뷰까지 모든 자원을 해제한다.
     * 대표적으로 WebView의 경우 destroy()를 호출하지 않으면 메모리에서
     * 제거되지 않음.
     */
    public static void unbindReferences(View view) {
        // A null view does nothing, and any exception from the walk is caught here, so the call
        // never throws to its caller.
        if(view != null) {
            try {
                unbindView(view);
                if(view instanceof ViewGroup) {
                    ViewGroup vg = (ViewGroup)view;
                    clearChildViews(vg);
                }
            } catch(Exception e) {
            }
        }
    }

    public static void unbindReferences(Activity act, int id) {
        try {
            /**
             * Activity -> R.id를 기준
             */
            View view = act.findViewById(id);
            if(view != null) {
                unbindView(view);
                if(view instanceof ViewGroup) {
                    ViewGroup vg = (ViewGroup)view;
                    clearChildViews(vg);
                }
            }
        } catch(Exception e) {
        }
    }

    private static void clearChildViews(ViewGroup vg) {
        // The count is read once and views are removed only after the loop, so getChildAt indexes
        // stay valid during the walk; each nested group is fully cleared before the loop moves on.
        final int count = vg.getChildCount();
        for(int index = 0; index < count; index++) {
            View childView = vg.getChildAt(index);
            unbindView(childView);
            if(childView instanceof ViewGroup) {
                ViewGroup child = (ViewGroup)childView;
                clearChildViews(child);
            }
        }

        /**
         * 마지막으로 해당 컨테이너 객체를 제거하지는 않고, 컨테이너 내부의
         * 자식 뷰들을 모두 제거한다.
         */
        try {
            vg.removeAllViews();
        } catch (Exception e) {
        }
    }

    /**
     * @param view : null이면 안됨.
     */
    private static void unbindView(View view) {
        // Each reset sits in its own try so that one failing setter does not stop the rest.
        try {
            view.setOnClickListener(null);
        } catch(Exception e) {
        }
        try {
            view.setOnCreateContextMenuListener(null);
        } catch(Exception e) {
        }
        try {
            view.setOnFocusChangeListener(null);
        } catch(Exception e) {
        }
        try {
            view.setOnKeyListener(null);
        } catch(Exception e) {
        }
        try {
            view.setOnLongClickListener(null);
        } catch(Exception e) {
        }
        try {
            view.setOnClickListener(null);
        } catch(Exception e) {
        }
        try {
            view.setTouchDelegate(null);
        } catch(Exception e) {
        }

        // Clearing the callback drops the background drawable's link back to this view before the
        // background itself is removed below.
        Drawable bg = view.getBackground();
        if(bg != null) {
            try {
                bg.setCallback(null);
            } catch(Exception e) {
            }
        }

        // Only ImageView and WebView get extra handling: the image drawable is unhooked and
        // dropped, and a WebView is destroyed.
        if(view instanceof ImageView) {
            ImageView image = (ImageView)view;
            final Drawable drawable = image.getDrawable();
            if(drawable != null) {
                drawable.setCallback(null);
            }
            image.setImageDrawable(null);
        } else if(view instanceof WebView) {
            WebView web = (WebView)view;
            web.destroyDrawingCache();
            web.destroy();
        }

        try {
            view.setBackgroundDrawable(null);
        } catch(Exception e) {
        }
        try {
            view.setAnimation(null);
        } catch(Exception e) {
        }
        try {
            view.setContentDescription(null);
        } catch(Exception e) {
        }
        try {
            view.setTag(null);
        } catch(Exception e) {
        }
    }
}
