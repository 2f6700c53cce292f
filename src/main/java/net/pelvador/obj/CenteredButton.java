/*
 * Button that centres its text together with any compound drawable by rewriting padding on the
 * first draw, and again after a configuration change. Each drawable taller than the content height
 * is scaled down in proportion. Its side's padding is then set so the drawable, the gap and the
 * text sit in the middle, and gravity is pointed at that side. The gap per side is derived once
 * and cached in drawabePadding.
 */
package net.pelvador.obj;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;

public class CenteredButton extends Button {
	/**
	 * Set once padding has been adjusted; onConfigurationChanged clears it so the next onDraw
	 * recomputes.
	 */
	boolean flag = false;
	// android:drawablePadding
		int[] drawabePadding = new int[4];

		public CenteredButton(Context context) {
			super(context);
		}

		public CenteredButton(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public CenteredButton(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		/**
		 * Indices 0 to 3 are left, top, right and bottom. Each case sets gravity, so with several
		 * drawables the last non-null one decides it.
		 */
		private void adjustPadding() {
			this.setGravity(Gravity.CENTER);
			
		    for (int i=0;i<getCompoundDrawables().length;i++) {
		    	Drawable d = getCompoundDrawables()[i];
		        if (d != null) {
		            int dWidth = d.getIntrinsicWidth();
		            int dHeight = d.getIntrinsicHeight();
		            
		            if (getHeight()>0) {
		            	int tHeight = (getHeight()-getPaddingTop()-getPaddingBottom());
		            	if (dHeight>tHeight) {
		            		// Integer scaling keeps the aspect ratio, e.g. a 60x48 drawable with a
		            		// content height of 32 becomes 60*32/48 = 40 wide and 32 high.
		            		dWidth = dWidth * tHeight / dHeight;
		            		dHeight = tHeight;
							d.setBounds(0, 0, dWidth, dHeight);
							// Reinstalls the scaled drawable in its own position and keeps the
							// other three.
							Drawable[] ds = getCompoundDrawables();
							setCompoundDrawables(ds[0], ds[1], ds[2], ds[3]);
		            	}
		            }
		            
		            if(i==0){
		            	// The gap is compound padding minus plain padding minus the drawable
		            	// width. For example, 70 - 10 - 48 = 12. A cached value below 1 is
		            	// recomputed on every pass.
		            	if (drawabePadding[i]<1)
		            		drawabePadding[i] = (Math.abs(this.getCompoundPaddingLeft()) - this.getPaddingLeft() - dWidth);
		            	String text = getText().toString();
		                TextPaint textPaint = new TextPaint(getPaint());
		                float textWidth = textPaint.measureText(text);
		                float width = dWidth + textWidth + drawabePadding[i];
		                // With a 48 drawable, 100 of text and a 12 gap, the content is 160 wide;
		                // in a 300-wide view the left padding becomes (300-160)/2 = 70.
		                this.setPadding((int)((getWidth() - width)/2), this.getPaddingTop(), this.getPaddingRight(), this.getPaddingBottom());
		                this.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
		            }else if(i==1){
		            	if (drawabePadding[i]<1)
		            		drawabePadding[i] = (Math.abs(this.getCompoundPaddingTop()) - this.getPaddingTop() - dHeight);
		            	// Text size stands in for text height. Top padding is (view height -
		            	// drawable - text size - gap) / 2, and TOP gravity starts the content just
		            	// below it.
		            	float textHeight = (this.getTextSize());
		            	float height = dHeight + textHeight + drawabePadding[i];
		            	int paddingTop = (int)((getHeight() - height)/2);
		            	this.setPadding(this.getPaddingLeft(), paddingTop, this.getPaddingRight(), this.getPaddingBottom());
		            	this.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP);
		            }else if(i==2){
		            	// Mirror of the left case, placing the block by setting right padding.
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
		            	// Mirror of the top case, placing the block from the bottom edge.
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
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			// Padding is adjusted before super draws, so the drawn frame already uses it.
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
