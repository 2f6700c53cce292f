/*
 * RadioButton that centres its left compound drawable and text horizontally by setting left
 * padding on the first draw, and again after a configuration change. With no left drawable, the
 * width is zero and only the text and gap are centred.
 */
package net.pelvador.obj;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.RadioButton;

public class CenteredRadioButton extends RadioButton {
	boolean flag = false;
	/**
	 * -1 marks the gap as not yet derived. Unlike the other centred views, a gap of zero is kept
	 * once computed.
	 */
	int drawabePaddingLeft = -1;

	public CenteredRadioButton(Context context) {
		super(context);
	}

	public CenteredRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CenteredRadioButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private void adjustPadding() {
	    Drawable d = getCompoundDrawables()[0];
	    int dWidth = 0;
	    
        if (d != null) {
            dWidth = d.getIntrinsicWidth();
        }
        
        // E.g. compound padding 60, padding 10 and a 40 drawable give a gap of 10. With 90 of
        // text, the width is 140, so a 300-wide view gets left padding (300-140)/2 = 80.
        if(drawabePaddingLeft<0)
        	drawabePaddingLeft = (Math.abs(this.getCompoundPaddingLeft()) - this.getPaddingLeft() - dWidth);
    	String text = getText().toString();
        TextPaint textPaint = new TextPaint(getPaint());
        float textWidth = textPaint.measureText(text);
        float width = dWidth + textWidth + drawabePaddingLeft;
        int paddingLeft = (int)((getWidth() - width)/2);
        this.setPadding(paddingLeft, this.getPaddingTop(), this.getPaddingRight(), this.getPaddingBottom());
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Runs only until the first draw completes; onConfigurationChanged clears flag to trigger
		// it again.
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
