/*
 * Image view that keys its image loads by tag and hands each decoded bitmap either to a one-shot
 * listener or to normal ImageView display. getKey joins the current tag with a random number
 * picked once per instance, so two views with the same tag get different keys. On detach, the
 * image manager task under that key is cancelled and the bitmap is cleared. Setting a null bitmap
 * also clears the tag, after which getKey returns null.
 */
package net.pelvador.obj;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import net.pelvador.R;
import net.pelvador.app.TomsLog;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsUtil;

public class PhotoView extends ImageView {
	String photoPath;
	int random;
	boolean showProgress = false; // 로딩표시 여부

	public PhotoView(Context context) {
		super(context);
		init(null);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public PhotoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	private void init(AttributeSet attrs) {
		// Picked once here, so this view's key suffix stays the same for its whole lifetime.
		random = TomsUtil.getTimeRandom();
		
		TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.PhotoView, 0, 0);
		try {
			// Index 0 is the first attribute of the PhotoView styleable; the default false applies
			// when attrs is null or the attribute is absent.
			showProgress = ta.getBoolean(0, false);
		} finally {
			ta.recycle();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		// The cancel must come before setImageBitmap(null), because that call clears the tag and
		// getKey would then return null.
		if (getTag() != null)
			TomsManager.getImageManager().cancelTask(getKey());
		setImageBitmap(null);
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		releaseBitmap();

		// The listener gets the bitmap instead of the ImageView, and it is dropped after one call,
		// so the next bitmap is displayed normally unless a new listener is set.
		if (load != null) {
			load.OnLoad(this, bm, getTag());
			load = null;
		} else
			super.setImageBitmap(bm);
		
		if (bm == null)
			setTag(null);
	}
	
	@Override
	public void setTag(Object tag) {
		super.setTag(tag);
	}

	private void releaseBitmap() {
	}

	public void setPath(String path) {
		photoPath = path;
	}

	public String getPath() {
		return photoPath;
	}
	
	public String getKey() {
		if (getTag() == null)
			return null;
		
		// Example: tag "img12" with random 345 gives the key "img12_345".
		return getTag().toString() + "_" + random;
	}

	public void setShowProgress(boolean flag) {
		showProgress = flag;
	}

	public boolean getShowProgress() {
		return showProgress;
	}

	void log(String str) {
		if (TomsManager.showLogs)
			TomsLog.log(this, str);
	}

	// 이미지 로드/다운로드 성공시 콜백
	OnLoadListener load;

	public interface OnLoadListener {
		public void OnLoad(PhotoView v, Bitmap bm, Object tag);
	}

	public void setOnLoadListener(OnLoadListener l) {
		load = l;
	}
}
