/*
 * A ViewFlipper of photo pages that swipes between its children on horizontal drags, flings or a
 * fallback up/down distance check. It slides them with fixed left/right animations and asks an
 * ImageManager to fill each PhotoView as it comes on screen. Before each move it clears the
 * bitmaps of the target's neighbours to free memory. An optional OnViewChangeListener can veto a
 * move before it happens and is told afterwards which child is shown. Single taps go to a click
 * listener kept by this class.
 */
package net.pelvador.obj;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import net.pelvador.R;
import net.pelvador.app.TomsLog;
import net.pelvador.app.TomsManager;
import net.pelvador.io.ImageManager;

public class TomsFlipper extends ViewFlipper {
	
	private float downX;
    private float downY;
    private float upX;
    private float upY;
    /**
     * Threshold in pixels that a drag must exceed horizontally, and stay under vertically, to
     * count as a swipe.
     */
    int MIN_DISTANCE_X = 50;
	
	ImageManager im;
	Animation fromLeft;
	Animation fromRight;
	Animation toLeft;
	Animation toRight;
	GestureDetector detector;
	OnClickListener click;
	OnViewChangeListener change;

	public TomsFlipper(Context context) {
		super(context);
		init();
	}
	
	public TomsFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
    private void init() {
    	im = TomsManager.getImageManager();
        fromLeft = AnimationUtils.loadAnimation(getContext(), R.anim.slide_from_left);
        fromRight = AnimationUtils.loadAnimation(getContext(), R.anim.slide_from_right);
        toLeft = AnimationUtils.loadAnimation(getContext(), R.anim.slide_to_left);
        toRight = AnimationUtils.loadAnimation(getContext(), R.anim.slide_to_right);
        detector = new GestureDetector(gesture);
        setOnTouchListener(touch);
    }
    
    View.OnTouchListener touch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
            // The down point is recorded before the detector sees the event, so the fallback on
            // ACTION_UP always has the start of this gesture.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN :
                	downX = event.getX();
                    downY = event.getY();
                    break;
            }
	        // The fallback below runs only when the gesture listener reports the event as
	        // unhandled, e.g. a slow release that is neither a tap nor a fling.
	        if (detector.onTouchEvent(event) == true) {
	        } else {
	            switch (event.getAction()) {
	                case MotionEvent.ACTION_UP :
	                	upX = event.getX();
	                    upY = event.getY();
	
						// Positive deltaX means the finger moved left: down at 300 and up at 100
						// gives 200, which shows the next child.
						float deltaX = downX - upX;
	                    float deltaY = downY - upY;

	                    log(".onTouchEvent : deltaX=" + deltaX + ", deltaY=" + deltaY);
						
	                    // horizontal swipe detection
	                    if (Math.abs(deltaX) > MIN_DISTANCE_X && Math.abs(deltaY) < MIN_DISTANCE_X) {
	                    	// left or right
	                    	if (deltaX < 0) {showPrevious();} else {showNext();}
	                    	return true;
	                    }
	                    break;
	            }
	        }
	        // Every touch is consumed, so views beneath the flipper never receive these events.
	        return true;
		}
	};
    
    GestureDetector.SimpleOnGestureListener gesture = new GestureDetector.SimpleOnGestureListener() {
        
		@Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
            // dx is the distance since the previous scroll event, not since the down event, so
            // only a fast step over 50 pixels is reported as handled.
            if(Math.abs(dx) > MIN_DISTANCE_X) return true;
            return false;
        }
		
		@Override
        public boolean onSingleTapUp(MotionEvent e) {
    		if (click != null) click.onClick(getThis());
        	return true;
        }
		
		@Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
            // A fling must travel over 50 pixels horizontally; a positive vx means rightward
            // motion, which goes back. For example, 300 to 100 with negative vx shows the next
            // child.
            if(Math.abs(e1.getX() - e2.getX()) > MIN_DISTANCE_X) {
            	if(vx > 0) {
            		showPrevious();
            	} else {
            		showNext();
            	}
                return true;
            }
            return true;
        }     
    };
	
	@Override 
    public void showNext() { 
        if(getChildCount() > 1) {
        	// Wraps around: with 3 children and child 2 displayed, next is 0.
        	int next = (getDisplayedChild() + 1) % getChildCount();
        	if (change != null) {
	       		// true mean not move
	       		if (change.onBeforeChange(next)) return;
        	}
        	// Neighbours of the target are cleared before the move. With 5 children and next 0,
        	// children 4 and 1 lose their bitmaps.
        	recycleOne(next);
        	setInAnimation(fromRight); 
            setOutAnimation(toLeft);
            super.showNext(); 
            View view = getChildAt(next);
            if (view instanceof PhotoView) {
	            // Loads the image only if the view has no tag or no drawable, so one already
	            // loaded is not fetched again.
	            if (view.getTag() == null || ((PhotoView)view).getDrawable() == null) {
	            	int width = 0;
	            	int height = 0;
            		im.get(((PhotoView)view).getPath(), (PhotoView) view, width, height);
	            }
	        }
        	if (change != null) {
        		change.onChange(getChildAt(getDisplayedChild()), getDisplayedChild());
        	}
        }
    }
	
	@Override 
    public void showPrevious() { 
        if (getChildCount() > 1) {
        	// Adding the count before subtracting keeps the index non-negative: with 4 children
        	// and child 0 shown, previous is 3.
        	int previous = (getChildCount() + getDisplayedChild() -1) % getChildCount();
        	if (change != null) {
	       		// true mean not move
	       		if (change.onBeforeChange(previous)) return;
        	}
        	recycleOne(previous);
        	setInAnimation(fromLeft); 
            setOutAnimation(toRight);
            super.showPrevious();
        	View view = getChildAt(previous);
            if (view instanceof PhotoView) {
	        	if (view.getTag() == null || ((PhotoView)view).getDrawable() == null) {
	        		int width = 0;
	        		int height = 0;
        			im.get(((PhotoView)view).getPath(), (PhotoView) view, width, height);
	        	}
            }
        	if (change != null) {
        		change.onChange(getChildAt(getDisplayedChild()), getDisplayedChild());
        	}
        }
    }
	
	@Override
	public void setDisplayedChild(int current) {
    	// getChildAt returns null for an out-of-range index, which fails the instanceof test, so
    	// nothing is loaded and the super call handles the index.
    	View view = getChildAt(current);
        if (view instanceof PhotoView) {
        	int width = 0;
        	int height = 0;
			im.get(((PhotoView) view).getPath(), (PhotoView) view, width, height);
        }
		super.setDisplayedChild(current);
	}
	
    private void recycleOne(int current) {
    	int count = getChildCount();
    	// With 2 or fewer children, the neighbours on both sides would be the other child or the
    	// current one, so nothing is cleared.
    	if (count > 2) {
    		int previous = (count + current - 1) % count;
        	int next = (current + 1) % count;
        	View we;
	        if (previous != current) {
	        	we = getChildAt(previous);
	        	if (we instanceof PhotoView) {
	        		((PhotoView) we).setImageBitmap(null);
	        	}
	        }
        	if (next != current) {
        		we = getChildAt(next);
	        	if (we instanceof PhotoView) {
	        		((PhotoView) we).setImageBitmap(null);
	        	}
        	}
    	}
	}
    
    @Override
    public void bringChildToFront(View child) {
        log(".bringChildToFront");
        super.bringChildToFront(child);
    }
    
	@Override
	public void addView(View child) {
		super.addView(child);
        // Only the first child added this way is the displayed one, so only it is loaded right
        // away.
        if (getChildCount() == 1) { 
			if (child instanceof PhotoView) {
				PhotoView pv = ((PhotoView) child);
	            if (pv.getPath() != null) {
					im.get(pv.getPath(), pv, 0, 0);
	            }
			}
        }
	}

	@Override
	public void addView(View child, int index) {
		super.addView(child, index);
        // A child inserted at the displayed position becomes visible at once and is loaded right
        // away.
        if (child instanceof PhotoView && getDisplayedChild() == index) {
			PhotoView pv = ((PhotoView) child);
            if (pv.getPath() != null) {
				im.get(pv.getPath(), pv, 0, 0);
            }
		}
	}
    
    /**
     * This replaces View's own click registration, so the listener is reached only through
     * onSingleTapUp, which passes the flipper itself.
     */
    public void setOnClickListener(OnClickListener click) {
    	this.click = click;
    }
    
    public void setOnViewChangeListener(OnViewChangeListener change) {
    	this.change = change;
    }
	
	private void log(String log) {if (TomsManager.showLogs) TomsLog.log(this, log);}
	private TomsFlipper getThis() {return this;}
	
	/**
	 * A class with default bodies rather than an interface, so callers override only the callback
	 * they need. By default onBeforeChange returns false and never blocks a move.
	 */
	public static class OnViewChangeListener {
		
		/**
		 * Before view change, you can control move or not
		 * @return true to not move, else, do move
		 */
		public boolean onBeforeChange(int next) {return false;}
		/**
		 * Called after a completed move with the now displayed child and its index.
		 */
		public void onChange(View current, int next) {}
	};
}
