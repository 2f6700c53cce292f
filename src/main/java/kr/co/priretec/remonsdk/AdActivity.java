/*
 * Shows a full-screen interstitial ad built entirely in code from an InterstitialObject passed as
 * an intent extra and a listener taken from the shared listener holder. When both link and tel are
 * null the ad HTML is shown in a web view; otherwise an image decoded from the app's private
 * "adimage" file is shown with a logo pinned to its corner. A close button always sits top-right.
 * Lifecycle events and failures are reported through a lazily created AdStateUtil. The AdTimer
 * singleton drives optional auto close and is paused and resumed with the activity. The
 * package-visible teardown methods are shared with the click listeners and the web view client.
 */
package kr.co.priretec.remonsdk;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import java.io.InputStream;
import java.lang.ref.WeakReference;

import kr.co.priretec.remonsdk.common.AdConstant;
import kr.co.priretec.remonsdk.common.InterstitialObject;
import kr.co.priretec.remonsdk.receiver.RemonInstallReceiver;
import kr.co.priretec.remonsdk.util.AdStateUtil;
import kr.co.priretec.remonsdk.util.Log;
import kr.co.priretec.remonsdk.util.RemonUtil;

public class AdActivity extends Activity {

	/**
	 * Package-visible so AdActivityWebViewClient can log under the same tag.
	 */
	static final String TAG = AdActivity.class.getSimpleName();
	private int counter;
	private Handler handler;
	private FrameLayout contentFrame = null;
    private RelativeLayout webContainer = null;
    private RelativeLayout imageContainer = null;
	private RelativeLayout closeContainer = null;
    private Button    	closeButton = null;
    private ImageView   logoView = null;
    private ImageView   adImageView = null;
	private AdWebView   webView = null;
	private Drawable adDrawable = null;
    /**
     * link and tel are package-visible because AdClickListener reads them; if either is non-null,
     * onCreate shows the image ad instead of HTML.
     */
    String link = null;
    String tel = null;
	private boolean autoClose = false;
	/**
	 * Keeps this default unless the intent object has auto close enabled, in which case onCreate
	 * overwrites it.
	 */
	private int autoCloseTime = 10;	
	private String sdkLog = null;
	private String bgColor = null;		
	private String adHtml = null;
	private String installPkgName = null;
	private String installAppKey = null;
	private String adNum = null;
	private String sizeCode = null;		
	/**
	 * Never read directly; getStateUtil creates it on first use.
	 */
	private AdStateUtil stateUtil = null;	
	private RemonInstallReceiver installReceiver = null;
	/**
	 * May be null; every callback site checks both it and the specific callback field before
	 * calling.
	 */
	AdListener listener = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);  
        // Must come before setContentView, which the framework requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Intent intent = getIntent();
        listener = AdSharedListener.sharedListener().getListener();
        // If the extra is missing, intObject is null and the next line throws before any layout
        // exists.
        InterstitialObject intObject = (InterstitialObject)intent.getSerializableExtra("AdInterstitialObject");
        link = intObject.getLink();
        tel = intObject.getTel();
        autoClose = intObject.isAutoClose();
        sdkLog = intObject.getSdkLog();
        bgColor = intObject.getBgcolor();
        adHtml = intObject.getAdHtml();
        installPkgName = intObject.getInstallAppPkgName();
        installAppKey = intObject.getInstallAppKey();
        adNum = intObject.getAdNum();
        sizeCode = intObject.getSizeCode();        
        // The listener and log setting are handed over before any updateState call, so every later
        // state change can reach the listener.
        getStateUtil().setAdListener(listener);        
    	getStateUtil().setSDKLog(sdkLog);
        if(autoClose){
        	autoCloseTime = intObject.getAutoCloseTime();
        }
        
        ContextWrapper wrapper = new ContextWrapper(this);
        String imagePathName = wrapper.getFilesDir().getAbsolutePath() + "/adimage";
        // Decodes the image file from the app's private files directory by path.
        adDrawable = new BitmapDrawable(getResources(), imagePathName);
		
        contentFrame = new FrameLayout(this); 
    	contentFrame.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    	if(bgColor!=null){
    		// Color.parseColor throws IllegalArgumentException for an unrecognised string, and
    		// nothing here catches it.
    		contentFrame.setBackgroundColor(Color.parseColor(bgColor));
    	}
         
        imageContainer = new RelativeLayout(this);
        // A fixed 320x480 dp ad area, converted to pixels for the current screen.
        imageContainer.setLayoutParams(new LayoutParams(RemonUtil.DPToPX(this, 320), RemonUtil.DPToPX(this, 480)));

        webContainer = new RelativeLayout(this);
        webContainer.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));        
        webContainer.setGravity(Gravity.CENTER);
        
        if(link == null && tel == null){
            ///// Create WebView /////
        	Log.getInstance().e(TAG, "---------- HTML Ad ----------");
        	webView = new AdWebView(this);
        	webView.setLayoutParams(new LayoutParams(RemonUtil.DPToPX(this, 320), RemonUtil.DPToPX(this, 480)));
        	restrictFileAccess(webView.getSettings());
        	// The asset base URL lets relative references in the ad HTML resolve against the app's
        	// bundled assets.
        	webView.loadDataWithBaseURL("file:///android_asset/", adHtml, "text/html", "UTF-8", null);
        	webContainer.addView(webView);
        	
        	webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        	webView.getSettings().setJavaScriptEnabled(true);
        	webView.getSettings().setLoadWithOverviewMode(true);

        	webView.setVerticalScrollBarEnabled(false);
        	webView.setVerticalScrollbarOverlay(true);

        	webView.setHorizontalScrollBarEnabled(false);
        	webView.setHorizontalScrollbarOverlay(true);

        	// For HTML ads, this client starts auto close and reports AdLoaded only when the page
        	// finishes, whereas the image branch does both at the end of onCreate.
        	webView.setWebViewClient(new AdActivityWebViewClient(this));
           
        }else{      
            ///// Create Image View /////
        	Log.getInstance().e(TAG, "---------- Default Ad ----------");
            adImageView = new ImageView(this);
            adImageView.setLayoutParams(new LayoutParams(RemonUtil.DPToPX(this, 320), RemonUtil.DPToPX(this, 480)));
            if(adDrawable!=null){
            	adImageView.setImageDrawable(adDrawable);
                adImageView.setScaleType(ScaleType.FIT_XY);                    	
            }
            adImageView.setOnClickListener(new AdClickListener(this));
            
            imageContainer.addView(adImageView);
            webContainer.addView(imageContainer);                  
            
            // Make Logo
            logoView = new ImageView(this);
            logoView.setOnClickListener(new AdLogoClickListener(this));
            
            
            AssetManager assetManager = getResources().getAssets();
            try {
				InputStream logoStream = assetManager.open("rclogo_sm.png");
				BitmapDrawable logoDrawable = new BitmapDrawable(getResources(), BitmapFactory.decodeStream(logoStream));
		        WeakReference<Drawable> weakRef = new WeakReference<Drawable>(logoDrawable);
		        
		        // The density is truncated to an int, so a density of 2.625 becomes 2 and takes
		        // neither branch below, leaving the logo at its intrinsic size.
		        int density = (int)getResources().getDisplayMetrics().density;
		        
		        int sw = logoDrawable.getMinimumWidth();
		        int sh = logoDrawable.getMinimumHeight();
		        
		        // Worked example: a 60 px wide logo becomes 60*3/2 = 90 at density 3; at density 1
		        // it becomes (60<<1)/3 = 40.
		        if(density>=3){
		        	sw = sw * density / 2;
		        	sh = sh * density / 2;
		        }else if(density==1){
		        	sw = (sw << 1)/3;
		        	sh = (sh << 1)/3;
		        }
		                
		        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(sw, sh);
		        // Any nonzero value switches on an ALIGN_PARENT rule. adImageView has no id
		        // assigned, so its getId is the nonzero NO_ID, and the logo is pinned to the
		        // bottom-right of imageContainer.
		        rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, adImageView.getId());
				rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, adImageView.getId());
            	
				logoView.setLayoutParams(rl);
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					// logoDrawable still holds a strong reference here, so weakRef.get() returns
					// the decoded drawable.
					logoView.setBackground(weakRef.get());
		        } else {
		        	logoView.setBackgroundDrawable(weakRef.get());
		        }
				logoStream.close();
            }catch(Exception ex){
            	// The error is reported only when a failure callback is registered, but the stop
            	// state, cleanup and finish happen regardless. The return skips building the rest
            	// of the layout.
            	if(listener!=null && listener.OnAdFailedListener!=null){
            		reportError(AdConstant.ADState.AdError, AdConstant.ADErrorCode.LOAD_AD_ERROR, ex.toString());
            	}
            	updateState(AdConstant.ADState.AdStop);
            	unregisterInstallReceiver();
    	    	releaseWebView();
    	    	this.finish();
    	    	return;
            }                           
            
            imageContainer.addView(logoView);
            // Image ads are ready as soon as the layout is built, so auto close starts and
            // AdLoaded is reported here.
            scheduleAutoClose();
            updateState(AdConstant.ADState.AdLoaded);
        }
        
        contentFrame.addView(webContainer);

    	// make close button
        closeContainer = new RelativeLayout(this);
        closeContainer.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        // Pins the close button to the top-right corner over the ad.
        closeContainer.setGravity(Gravity.TOP | Gravity.RIGHT);
        
        closeButton = new Button(this);
        closeButton.setLayoutParams(new LayoutParams(RemonUtil.DPToPX(this, 50), RemonUtil.DPToPX(this, 50)));                
        closeButton.setOnClickListener(new AdCloseClickListener(this));

        AssetManager assetManager = getResources().getAssets();
        try {
			InputStream closeStream = assetManager.open("remon_close.png");
			BitmapDrawable btnNormalDrawable = new BitmapDrawable(getResources(), BitmapFactory.decodeStream(closeStream));        
	        WeakReference<Drawable> weakRef = new WeakReference<Drawable>(btnNormalDrawable);
	        
	        float density = getResources().getDisplayMetrics().density;         
	        int sw = btnNormalDrawable.getMinimumWidth();
	        int sh = btnNormalDrawable.getMinimumHeight();
	        
			// setBackground exists only from API 16; older devices need setBackgroundDrawable.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				closeButton.setBackground(weakRef.get());
	        } else {
	        	closeButton.setBackgroundDrawable(weakRef.get());
	        }
			closeStream.close();
			
        }catch(Exception ex){
        	if(listener!=null && listener.OnAdFailedListener!=null){
        		reportError(AdConstant.ADState.AdError, AdConstant.ADErrorCode.LOAD_AD_ERROR, ex.toString());
        	}
        	updateState(AdConstant.ADState.AdStop);
        	unregisterInstallReceiver();
	    	releaseWebView();
	    	this.finish();
        }                       
                
        closeContainer.addView(closeButton);    
        
        contentFrame.addView(closeContainer);
        // The whole tree is attached in one step only after both branches and the close button are
        // built.
        setContentView(contentFrame);
	}
	
	/**
	 * Performs the same intent and image loading steps as the start of onCreate, including handing
	 * the listener and log setting to the state util.
	 */
	private void readIntentExtras(){
        Intent intent = getIntent();        
        listener = AdSharedListener.sharedListener().getListener();
        InterstitialObject intObject = (InterstitialObject)intent.getSerializableExtra("AdInterstitialObject");
        link = intObject.getLink();
        tel = intObject.getTel();
        autoClose = intObject.isAutoClose();
        sdkLog = intObject.getSdkLog();
        bgColor = intObject.getBgcolor();
        adHtml = intObject.getAdHtml();
        installPkgName = intObject.getInstallAppPkgName();
        installAppKey = intObject.getInstallAppKey();
        adNum = intObject.getAdNum();
        sizeCode = intObject.getSizeCode();        
        getStateUtil().setAdListener(listener);        
    	getStateUtil().setSDKLog(sdkLog);
        if(autoClose){
        	autoCloseTime = intObject.getAutoCloseTime();
        }        
        ContextWrapper wrapper = new ContextWrapper(this);
        String imagePathName = wrapper.getFilesDir().getAbsolutePath() + "/adimage";
        adDrawable = new BitmapDrawable(getResources(), imagePathName);        
	}
	
	/**
	 * Does nothing unless auto close was requested. The anonymous Handler binds to the calling
	 * thread's looper, so its callback runs there. When AdTimer delivers a message, the handler
	 * stops and releases the timer, reports AdStop, tears down the receiver and web view, and
	 * finishes. Called from onCreate for image ads and from onPageFinished for HTML ads.
	 */
	final void scheduleAutoClose(){
    	if(autoClose){
    		// Captured by the anonymous handler so the callback can finish this activity.
    		AdActivity activity = this;   		
			AdTimer.getInstance().start(autoCloseTime, new Handler(){
				@Override
				public void handleMessage(Message msg) {
					AdTimer.getInstance().stop();
					AdTimer.releaseInstance();
					
					updateState(AdConstant.ADState.AdStop);
					unregisterInstallReceiver();
					releaseWebView();
					activity.finish();
					
					super.handleMessage(msg);
				}			
			}, true);				
    	}		
	}
    
	/**
	 * Builds the same background frame as onCreate; bgColor must already be read, or the colour is
	 * skipped.
	 */
	private void createRootLayout(){
        contentFrame = new FrameLayout(this); 
    	contentFrame.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    	if(bgColor!=null){
    		contentFrame.setBackgroundColor(Color.parseColor(bgColor));
    	}		
	}

	private void createContentLayout(){
        imageContainer = new RelativeLayout(this);
        imageContainer.setLayoutParams(new LayoutParams(RemonUtil.DPToPX(this, 320), RemonUtil.DPToPX(this, 480)));		
	}

	private void createWebContainer(){
        webContainer = new RelativeLayout(this);
        webContainer.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));        
        webContainer.setGravity(Gravity.CENTER);		
	}
	
	/**
	 * The two per-origin file access flags exist only from JELLY_BEAN, hence the guard; general
	 * file access is switched off on every level.
	 */
	private void restrictFileAccess(WebSettings settings){
		settings.setAllowFileAccess(false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			settings.setAllowFileAccessFromFileURLs(false);
			settings.setAllowUniversalAccessFromFileURLs(false);
		}
	}
	
	/**
	 * Needs webContainer to exist already, because the new web view is added to it.
	 */
	private void createWebView(){
    	webView = new AdWebView(this);
    	webView.setLayoutParams(new LayoutParams(RemonUtil.DPToPX(this, 320), RemonUtil.DPToPX(this, 480)));
    	restrictFileAccess(webView.getSettings());
    	webView.loadDataWithBaseURL("file:///android_asset/", adHtml, "text/html", "UTF-8", null);
    	webContainer.addView(webView);
    	
    	webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    	webView.getSettings().setJavaScriptEnabled(true);
    	webView.getSettings().setLoadWithOverviewMode(true);

    	webView.setVerticalScrollBarEnabled(false);
    	webView.setVerticalScrollbarOverlay(true);

    	webView.setHorizontalScrollBarEnabled(false);
    	webView.setHorizontalScrollbarOverlay(true);      	
    	webView.setWebViewClient(new AdActivityWebViewClient(this));		
	}
	
	/**
	 * Needs webContainer and imageContainer to exist already; adds the image first and then nests
	 * its container inside the web container.
	 */
	private void createImageAd(){
        adImageView = new ImageView(this);
        adImageView.setLayoutParams(new LayoutParams(RemonUtil.DPToPX(this, 320), RemonUtil.DPToPX(this, 480)));
        if(adDrawable!=null){
        	adImageView.setImageDrawable(adDrawable);
            adImageView.setScaleType(ScaleType.FIT_XY);                    	
        }
        adImageView.setOnClickListener(new AdClickListener(this));
        
        imageContainer.addView(adImageView);
        webContainer.addView(imageContainer);
	}
	
	/**
	 * Registers only when the package name, app key, ad number and size code are all non-null;
	 * otherwise it returns false. Any earlier receiver is unregistered first, so repeated clicks
	 * keep at most one registered. Package-added broadcasts carry a package: data URI, so the
	 * filter needs the "package" scheme or it never matches. The return value is passed to
	 * RemonUtil.Landing by AdClickListener.
	 */
	final boolean startInstallTracking(){
    	boolean isInstall = false;
    	if(installPkgName != null && installAppKey != null && adNum != null && sizeCode != null){
    		unregisterInstallReceiver();
			installReceiver = new RemonInstallReceiver();
			installReceiver.setAppKey(installAppKey);
			installReceiver.setPkgName(installPkgName);
			installReceiver.setAdNum(adNum);
			installReceiver.setSizeCode(sizeCode);
			IntentFilter filter = new IntentFilter(); 
			filter.addAction(Intent.ACTION_PACKAGE_ADDED); 
			filter.addDataScheme("package"); 
			registerReceiver(installReceiver, filter);
            isInstall = true;
	    	Log.getInstance().e(TAG, "Install App");                
    	}
    	return isInstall;
	}
	
	/**
	 * Needs contentFrame to exist already. On a failed asset load it reports, cleans up and
	 * finishes, but still attaches the button afterwards.
	 */
	private void createCloseButton(){
    	// make close button
        closeContainer = new RelativeLayout(this);
        closeContainer.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        closeContainer.setGravity(Gravity.TOP | Gravity.RIGHT);        
        closeButton = new Button(this);
        closeButton.setLayoutParams(new LayoutParams(RemonUtil.DPToPX(this, 50), RemonUtil.DPToPX(this, 50)));                
        closeButton.setOnClickListener(new AdCloseClickListener(this));

        AssetManager assetManager = getResources().getAssets();
        try {
			InputStream closeStream = assetManager.open("remon_close.png");
			BitmapDrawable btnNormalDrawable = new BitmapDrawable(getResources(), BitmapFactory.decodeStream(closeStream));        
	        WeakReference<Drawable> weakRef = new WeakReference<Drawable>(btnNormalDrawable);
	        
	        // density, sw and sh are computed here, but the button keeps its fixed 50 dp size.
	        float density = getResources().getDisplayMetrics().density;         
	        int sw = btnNormalDrawable.getMinimumWidth();
	        int sh = btnNormalDrawable.getMinimumHeight();
	        
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				closeButton.setBackground(weakRef.get());
	        } else {
	        	closeButton.setBackgroundDrawable(weakRef.get());
	        }
			closeStream.close();			
        }catch(Exception ex){
        	if(listener!=null && listener.OnAdFailedListener!=null){
        		reportError(AdConstant.ADState.AdError, AdConstant.ADErrorCode.LOAD_AD_ERROR, ex.toString());
        	}
        	updateState(AdConstant.ADState.AdStop);
        	unregisterInstallReceiver();
	    	releaseWebView();
	    	this.finish();
        }                        
        closeContainer.addView(closeButton);
        contentFrame.addView(closeContainer);
	}
	
	/**
	 * Must run after createImageAd: the layout rules read adImageView.getId(), and a null
	 * adImageView throws inside the try, which sends control down the failure path and finishes
	 * the activity.
	 */
	private void createLogoView(){
		// Make Logo
        logoView = new ImageView(this);
        logoView.setOnClickListener(new AdLogoClickListener(this));        
        AssetManager assetManager = getResources().getAssets();
        try {
			InputStream logoStream = assetManager.open("rclogo_sm.png");
			BitmapDrawable logoDrawable = new BitmapDrawable(getResources(), BitmapFactory.decodeStream(logoStream));
	        WeakReference<Drawable> weakRef = new WeakReference<Drawable>(logoDrawable);
	        
	        int density = (int)getResources().getDisplayMetrics().density;
	        int sw = logoDrawable.getMinimumWidth();
	        int sh = logoDrawable.getMinimumHeight();
	        
	        if(density>=3){
	        	sw = sw * density / 2;
	        	sh = sh * density / 2;
	        }else if(density==1){
	        	sw = (sw << 1)/3;
	        	sh = (sh << 1)/3;
	        }
	                
	        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(sw, sh);
	        rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, adImageView.getId());
			rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, adImageView.getId());
        	
			logoView.setLayoutParams(rl);
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				logoView.setBackground(weakRef.get());
	        } else {
	        	logoView.setBackgroundDrawable(weakRef.get());
	        }
        }catch(Exception ex){
        	if(listener!=null && listener.OnAdFailedListener!=null){
        		reportError(AdConstant.ADState.AdError, AdConstant.ADErrorCode.LOAD_AD_ERROR, ex.toString());
        	}
        	updateState(AdConstant.ADState.AdStop);
        	unregisterInstallReceiver();
	    	releaseWebView();
	    	this.finish();
        }                           
        
        imageContainer.addView(logoView);
	}

	/**
	 * Does nothing while webContainer is null. Nulling webView after destroy makes repeat calls
	 * harmless and lets onDestroy skip the web view.
	 */
	final void releaseWebView(){
		if(webContainer!=null){
			webContainer.removeView(webView);
			if(webView!=null) {
				webView.destroy();
		    	webView = null;
			}
		}
	}
	
	/**
	 * The field is cleared only after a successful unregister. A failure is logged and the
	 * reference kept, so a later call tries again.
	 */
	final void unregisterInstallReceiver(){
	  	if(installReceiver!=null){
	  		try {
	  			unregisterReceiver(installReceiver);
	  			installReceiver = null;
	  		} catch (Exception e) {
	  			Log.getInstance().e(TAG, "Exception : " + e.toString());
	  		}
	  	}		
	}
	
	/**
	 * Lazy creation means any state call works, even before onCreate has set the listener.
	 */
	private AdStateUtil getStateUtil(){
		if(stateUtil==null){
			stateUtil = new AdStateUtil();
		}
		return stateUtil;
	}
	
	final void updateState(AdConstant.ADState state){
		getStateUtil().setState(state);	
	}
	
	/**
	 * Forwards the error state, code and message in one call so the state util can notify the
	 * failure listener.
	 */
	private void reportError(AdConstant.ADState adstate, AdConstant.ADErrorCode errorCode, String errMsg){
		getStateUtil().setState(adstate, errorCode, errMsg);	
	}
	
    public AdConstant.ADState getState(){
    	return getStateUtil().getState();
    }	
	
	@Override
	protected void onDestroy() {
		// Tears down child-first: the close button, then the web view, then the logo and image
		// inside imageContainer, then the containers themselves. Click listeners are cleared so
		// the views drop their references to this activity.
		AdTimer.releaseInstance();
		unregisterInstallReceiver();
		if(adDrawable!=null) {
			adDrawable = null;
		}		
		if(contentFrame!=null){
			// release Close layout
			if(closeContainer!=null){
				if(closeButton!=null){
					closeButton.setOnClickListener(null);
					RemonUtil.removeImage(closeButton);
					closeContainer.removeView(closeButton);
					closeButton = null;				
				}
				contentFrame.removeView(closeContainer);
				closeContainer = null;	
			}
			// release WebView layout
			if(webContainer!=null){
				if(webView!=null){
					webContainer.removeView(webView);
					webView.destroy();
					webView = null;
				}
				// release image layout
		        if(imageContainer!=null){
					if(logoView!=null){
						logoView.setOnClickListener(null);
						RemonUtil.removeImage(logoView);
						imageContainer.removeView(logoView);
						logoView = null;
					}					
					if(adImageView!=null){
						adImageView.setOnClickListener(null);
						RemonUtil.removeImage(adImageView);
						imageContainer.removeView(adImageView);
						adImageView = null;
					}					
					webContainer.removeView(imageContainer);
					imageContainer = null;						
		        }
				contentFrame.removeView(webContainer);
				webContainer = null;
			}
			contentFrame = null;
		}
		// The final state is reported while the listener is still attached, and only then is the
		// listener detached.
		updateState(AdConstant.ADState.AdDetroy);
		getStateUtil().setAdListener(null);
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		updateState(AdConstant.ADState.AdPause);
		// The web view is paused only if it is actually visible; the timer is paused either way,
		// so auto close does not fire while in the background.
		if(webView!=null && webView.isShown()) {
			webView.onPause();
		}		
		AdTimer.getInstance().pause();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		updateState(AdConstant.ADState.AdResume);
		if(webView!=null && webView.isShown()) {
			webView.onResume();
		}		
		AdTimer.getInstance().resume();
		super.onResume();
	}	
	
	@Override
	public void onBackPressed() {
		// Cleans up and reports AdStop before super, because super.onBackPressed finishes the
		// activity.
		unregisterInstallReceiver();
		releaseWebView();		
		AdTimer.getInstance().stop();
		AdTimer.releaseInstance();
		updateState(AdConstant.ADState.AdStop);
		super.onBackPressed();
	}
}
