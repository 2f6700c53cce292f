/*
 * Shows a single logo image, read from the app's assets, inside a RelativeLayout, sized from the
 * drawable's own size and the screen density. The constructor builds and adds the logo view.
 * onDetachedFromWindow and the public onStop both drop the view, drawable, bitmap and context
 * references; only the first also removes the view from the layout. A failure while loading leaves
 * the layout with no child.
 */
package kr.co.priretec.remonsdk;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.InputStream;
import java.lang.ref.WeakReference;

import kr.co.priretec.remonsdk.util.Log;

public class TermsView   extends RelativeLayout {
    
    private static final String TAG = TermsView.class.getName();
    /**
     * The asset opened by both the constructor and loadLogo.
     */
    private static final String LOGO_ASSET_NAME = "rclogo_sm.png";
    private View logoView = null;
    private Context context = null;
    /**
     * The bitmap and drawable are kept in fields so that onDetachedFromWindow and onStop can
     * release them.
     */
    private Bitmap logoBitmap = null;
    private Drawable logoDrawable = null;
    
    @SuppressWarnings("deprecation")
    public TermsView(Context context) {
        super(context);
        this.context = context;
        
        AssetManager am = getResources().getAssets();
        logoView = new View(this.context);
        try {
            InputStream is = am.open(LOGO_ASSET_NAME);
            logoBitmap = BitmapFactory.decodeStream(is);
            logoDrawable = new BitmapDrawable(getResources(), logoBitmap);
            // The drawable is still held by logoDrawable, so get() returns it here rather than
            // null.
            WeakReference<Drawable> wd = new WeakReference<Drawable>(logoDrawable);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
                logoView.setBackground(wd.get());
             else 
                logoView.setBackgroundDrawable(wd.get());

            // Density is truncated to an int: 3.0 gives 3, 2.625 gives 2, 1.5 gives 1 and 0.75
            // gives 0.
            int density = (int) this.context.getResources().getDisplayMetrics().density;
            
            int w = logoDrawable.getMinimumWidth();
            int h = logoDrawable.getMinimumHeight();
            
            // For a 100×40 logo: at density 3 it becomes 150×60 (w·3/2), at density 4 it doubles,
            // and at density 1 it becomes 66×26, two thirds via (w<<1)/3 with truncation.
            // Densities 2 and 0 keep the drawable's own size.
            if (density >= 3) {
                w = w * density / 2;
                h = h * density / 2;
            } else if (density == 1) {
                w = (w << 1) / 3;
                h = (h << 1) / 3;
            }
            RelativeLayout.LayoutParams rootP = new LayoutParams(w, h);
            logoView.setLayoutParams(rootP);
            
            is.close();
            // addView comes last, so an exception anywhere above leaves the layout without the
            // logo.
            addView(logoView);
        } catch (Exception e) {}
    }
    
    /**
     * Repeats the constructor's work into a fresh logoView and adds it as another child. It reads
     * the context field, so it relies on that field still being set.
     */
    @SuppressWarnings("deprecation")
    private void loadLogo() {
        AssetManager am = getResources().getAssets();
        logoView = new View(context);
        try {
            InputStream is = am.open(LOGO_ASSET_NAME);
            logoBitmap = BitmapFactory.decodeStream(is);
            logoDrawable = new BitmapDrawable(getResources(), logoBitmap);
            WeakReference<Drawable> wd = new WeakReference<Drawable>(logoDrawable);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
                logoView.setBackground(wd.get());
             else 
                logoView.setBackgroundDrawable(wd.get());

            int density = (int) context.getResources().getDisplayMetrics().density;
            
            int w = logoDrawable.getMinimumWidth();
            int h = logoDrawable.getMinimumHeight();
            
            if (density >= 3) {
                w = w * density / 2;
                h = h * density / 2;
            } else if (density == 1) {
                w = (w << 1) / 3;
                h = (h << 1) / 3;
            }
            RelativeLayout.LayoutParams rootP = new LayoutParams(w, h);
            logoView.setLayoutParams(rootP);
            
            
            is.close();
            addView(logoView);
        } catch (Exception e) {}
    }
    
    @SuppressWarnings("deprecation")
    @Override
    protected void onDetachedFromWindow() {

        // Clearing the background before removing the view drops the view's reference to the
        // drawable.
        if(logoView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
                logoView.setBackground(null);
             else 
                logoView.setBackgroundDrawable(null);
            removeView(logoView);
            logoView = null;
        }

        // Nulling these fields lets the drawable and bitmap be collected once nothing else
        // references them.
        if(logoDrawable != null) {
            logoDrawable = null;
        }

        if(logoBitmap != null) {
            logoBitmap = null;
        }
        
        if(context != null) {
            context = null;
        }

        super.onDetachedFromWindow();
    }
    
    /**
     * View has no onStop callback, so this runs only when code calls it. It clears the same
     * references as onDetachedFromWindow but leaves the emptied view in the layout.
     */
    @SuppressWarnings("deprecation")
    public void onStop() {

        if(logoView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
                logoView.setBackground(null);
             else 
                logoView.setBackgroundDrawable(null);
            logoView = null;
        }

        if(logoDrawable != null) {
            logoDrawable = null;
        }

        if(logoBitmap != null) {
            logoBitmap = null;
        }
        
        if(context != null) {
            context = null;
        }
    }
    
    @SuppressWarnings("deprecation")
    @Override
    protected void finalize() throws Throwable {
        // Runs only when the garbage collector reclaims the view.
        Log.getInstance().i(TAG, "---------- TermsView finalize ----------");
        super.finalize();
    }
    
}
