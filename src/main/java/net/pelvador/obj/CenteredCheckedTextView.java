/*
 * CheckedTextView that centres its text and compound drawables by recomputing padding on the first
 * draw, and again after a configuration change. Drawables taller than the content height are
 * scaled down in proportion. Each side's padding is then set to centre the drawable, the cached
 * gap and the text, with gravity pointed at that side. All four drawables are installed again
 * once, at the end, so the new bounds take effect.
 */
package net.pelvador.obj;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CheckedTextView;

public class CenteredCheckedTextView extends CheckedTextView {
	/**
	 * True once padding has been adjusted; cleared by onConfigurationChanged so the next draw
	 * recomputes.
	 */
	boolean flag = false;
	// android:drawablePadding
	int[] drawabePadding = new int[4];

	public CenteredCheckedTextView(Context context) {
		super(context);
	}
	
	public CenteredCheckedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CenteredCheckedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Indices 0 to 3 are left, top, right and bottom. Each case sets gravity, so the last non-null
	 * drawable decides the final gravity.
	 */
	private void adjustPadding() {
		this.setGravity(Gravity.CENTER);
		
	    Drawable[] d = getCompoundDrawables();
	    for (int i=0;i<d.length;i++) {
	    	Drawable attachedDrawable = getCompoundDrawables()[i];
	        if (attachedDrawable != null) {
	            int dWidth = attachedDrawable.getIntrinsicWidth();
	            int dHeight = attachedDrawable.getIntrinsicHeight();
	            
	            if (getHeight()>0) {
	            	int tHeight = (getHeight()-getPaddingTop()-getPaddingBottom());
	            	if (dHeight>tHeight) {
	            		// Integer scaling keeps the ratio, e.g. 60x48 into a content height of 32
	            		// gives 40x32.
	            		dWidth = dWidth * tHeight / dHeight;
	            		dHeight = tHeight;
	            		attachedDrawable.setBounds(0, 0, dWidth, dHeight);
	            		d[i] = attachedDrawable;
	            	}
	            }
	            
	            if(i==0){
	            	// Gap = compound padding - plain padding - drawable width, e.g. 70 - 10 - 48 =
	            	// 12. Values below 1 are recomputed on every pass.
	            	if (drawabePadding[i]<1)
	            		drawabePadding[i] = (Math.abs(this.getCompoundPaddingLeft()) - this.getPaddingLeft() - dWidth);
	            	String text = getText().toString();
	                TextPaint textPaint = new TextPaint(getPaint());
	                float textWidth = textPaint.measureText(text);
	                float width = dWidth + textWidth + drawabePadding[i];
	                // E.g. drawable 48 + text 100 + gap 12 = 160 in a 300-wide view gives a left
	                // padding of 70.
	                this.setPadding((int)((getWidth() - width)/2), this.getPaddingTop(), this.getPaddingRight(), this.getPaddingBottom());
	                this.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
	            }else if(i==1){
	            	if (drawabePadding[i]<1)
	            		drawabePadding[i] = (Math.abs(this.getCompoundPaddingTop()) - this.getPaddingTop() - dHeight);
	            	// Text size is used as the text height; the block of drawable, gap and text is
	            	// centred vertically by the top padding.
	            	float textHeight = (this.getTextSize());
	            	float height = dHeight + textHeight + drawabePadding[i];
	            	int paddingTop = (int)((getHeight() - height)/2);
	            	this.setPadding(this.getPaddingLeft(), paddingTop, this.getPaddingRight(), this.getPaddingBottom());
	            	this.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP);
	            }else if(i==2){
	            	if (drawabePadding[i]<1)
	            		drawabePadding[i] = (Math.abs(this.getCompoundPaddingRight()) - this.getPaddingRight() - dWidth);
	            	String text = getText().toString();
	                TextPaint textPaint = new TextPaint(getPaint());
	                float textWidth = textPaint.measureText(text);
	                float width = dWidth + textWidth + drawabePadding[i];
	                int paddingRight = (int)((getWidth() - width)/2);
	                this.setPadding(this.getPaddingLeft(), this.getPaddingTop(), paddingRight, this.getPaddingBottom());
	                this.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
	            }else if(i==3){
	            	if (drawabePadding[i]<1)
	            		drawabePadding[i] = (Math.abs(this.getCompoundPaddingBottom()) - this.getPaddingBottom() - dHeight);
	            	float textHeight = (this.getTextSize());
	            	float height = dHeight + textHeight + drawabePadding[i];
	            	int paddingBottom = (int)((getHeight() - height)/2);
	            	this.setPadding(this.getPaddingLeft(), this.getPaddingTop(), this.getPaddingRight(), paddingBottom);
	            	this.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
	            }
	        }
	    }
	    
	    // Runs even when nothing was scaled. setCompoundDrawables uses each drawable's current
	    // bounds, so scaled drawables show at their new size.
	    setCompoundDrawables(d[0], d[1], d[2], d[3]);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if(flag==false){
			adjustPadding();			
		}
		super.onDraw(canvas);
		flag = true;
	}
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		flag = false;
		super.onConfigurationChanged(newConfig);
	}
}
