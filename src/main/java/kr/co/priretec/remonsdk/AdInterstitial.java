/*
 * Requests one interstitial ad, fetches its image if it has one, and opens AdActivity to show it.
 * requestAd checks the client id, permissions and activities, then builds the request URL from
 * AdURL. It uses the advertising id cached by RemonUtil, or looks it up on a background AsyncTask
 * first. sendRequest appends that id and starts a GET whose replies go to adXmlHandler, which
 * parses the XML and branches. A link ad sends its image through imageRequestHandler and
 * bitmapHandler before launchAdActivity; an HTML ad launches at once. Every progress and error
 * step is reported through the shared AdStateUtil, which holds the caller's listener.
 */
package kr.co.priretec.remonsdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings.Secure;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import kr.co.priretec.remonsdk.common.AdConstant.ADErrorCode;
import kr.co.priretec.remonsdk.common.AdConstant.ADState;
import kr.co.priretec.remonsdk.common.AdConstant.AccountType;
import kr.co.priretec.remonsdk.common.AdContentData;
import kr.co.priretec.remonsdk.common.AdInfo;
import kr.co.priretec.remonsdk.common.AdURL;
import kr.co.priretec.remonsdk.common.AdUserData;
import kr.co.priretec.remonsdk.common.InterstitialObject;
import kr.co.priretec.remonsdk.network.RemonHttpConnection;
import kr.co.priretec.remonsdk.network.SaxParserHandler;
import kr.co.priretec.remonsdk.util.AdStateUtil;
import kr.co.priretec.remonsdk.util.Log;
import kr.co.priretec.remonsdk.util.RemonUtil;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class AdInterstitial {

	final String logTag = AdInterstitial.class.getSimpleName();
	
	/*
	 *  Property
	 */
	Context context = null;
	/**
	 * Used as the source of the AdActivity intent; the constructor also stores the same object in
	 * context.
	 */
	private Activity activity = null;
	
	/* 사용자 Client Id */
	private String clientId = null;
	
	private boolean terms = false;
	
	private AdInfo adInfo = null;
	
	/**
	 * Both are filled by adXmlHandler from the latest response; contentData is the first parsed
	 * entry, and launchAdActivity reads its background colour later.
	 */
	private ArrayList<AdContentData> contentDataList = null;
	private AdContentData contentData = null;
	
	/* For AdActivity */
	private String userBgColor = null;
	/**
	 * The close time is handed to AdActivity only when this flag is true.
	 */
	private boolean useAutoClose = false;
	private int autoCloseTime = 10;
	/**
	 * These fields are copied from a response whose result code is "200" and are passed on to
	 * AdActivity.
	 */
	private String linkAdTel = null;
	private String linkAdUrl = null;
	private String adHtml = null;
	private String sdkLog = null;
	
	private BroadcastReceiver receiver;
	private AdStateUtil stateUtil = null;
	private String installPkgName = null;
	private String installAppKey = null;
	private String adNum = null;
	private String sizeCode = null;
	
	public AdListener adListener = null;
	/* End here */
	
	public AdInterstitial(Activity activity, AdListener listener) {
		this.activity = activity;
		this.context = activity;
		this.adListener = listener;
		// The listener goes to the lazily created AdStateUtil so state changes reach it. It is
		// also stored in the process-wide AdSharedListener, replacing any listener an earlier
		// instance stored there.
		this.getStateUtil().setAdListener(adListener);
		AdSharedListener.sharedListener().setListener(adListener);
	}
    
	/* AsyncTask for AAID */
	class AndroidAdIdTask extends AsyncTask<Void, Void, String> {
		
	    /**
	     * The complete request URL without the id, kept until the id lookup has finished.
	     */
	    private final String requestUrl;
	    private String androidAdId = null;
		
		AndroidAdIdTask(String url) {
			requestUrl = url;
		}
	    
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(Void... params) {
			Log.getInstance().e(logTag, "doInBackground");
			String id = null;
			try {
				// getAdvertisingIdInfo blocks and may not run on the main thread, which is why the
				// lookup happens in doInBackground.
				AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
				id = idInfo.getId();
			} catch (Exception e) {
				// Fall back to the Android ID when the advertising ID is unavailable
				id = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
				Log.getInstance().e(logTag, "Exception : " + e.toString());
			}
			androidAdId = id;
			return id;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Runs on the main thread; caching the id lets later requests skip this task and call
			// sendRequest directly.
			RemonUtil.setAndroidAdId(context, result);
			Log.getInstance().e(logTag, "onPostExecute id : " + result);
			sendRequest(requestUrl, result);
			super.onPostExecute(result);
		}
	}
    /**
     * Does the same URL building and id resolution as requestAd, but without the validation and
     * AdValidCheck steps.
     */
    private void startLoad() {
		Log.getInstance().e(logTag, "load");
		setAdState(ADState.AdWillLoaded);
		
		String urlString = AdURL.getUrl(AccountType.RSENSE_AD);
		if (urlString == null) {
			setAdStateWithError(ADState.AdError, ADErrorCode.INVALID_AD_URL);
			return;
		}
		
		AdUserData user = new AdUserData();
		user.setcId(clientId);
		user.setTerms(terms);
		
		if (adInfo != null) {
			user.setAdInfo(adInfo);
		}
		
		// The request URL is the base address followed by the parameters built from the user data
		// and context; sendRequest adds the id later.
		String url = (urlString += AdURL.getParam(user, context));
		
		if (context != null) {
			String uuid = RemonUtil.getAndroidAdId(context);
			Log.getInstance().e(logTag, "getUUID uuid : " + uuid);
			
			if (uuid == null) {
				AndroidAdIdTask task = new AndroidAdIdTask(url);
				// Runs on the thread pool so the lookup does not queue behind other AsyncTasks on
				// the default serial executor.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					task.execute();
				}
			} else {				
				sendRequest(url, uuid);
			}
		} else {
			setAdStateWithError(ADState.AdError, ADErrorCode.INVALID_CONTEXT);
			return;
		}
	}
    
	/**
	 * Resolves the id for a URL that is already built: it uses the cached id if present, otherwise
	 * starts AndroidAdIdTask with that URL.
	 */
	private void fetchAdIdAndLoad(String requestUrl) {
		if (context != null) {
			String androidAdId = RemonUtil.getAndroidAdId(context);
			Log.getInstance().e(logTag, "getUUID uuid : " + androidAdId);
			
			if (androidAdId == null) {
				AndroidAdIdTask task = new AndroidAdIdTask(requestUrl);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					task.execute();
				}
			} else {				
				sendRequest(requestUrl, androidAdId);
			}
		} else {
			setAdStateWithError(ADState.AdError, ADErrorCode.INVALID_CONTEXT);
			return;
		}
	}
	 
    /**
     * Public entry point. State goes AdValidCheck, then AdWillLoaded; the first failure sets
     * AdError with its code and stops.
     */
    public void requestAd() {
    	setAdState(ADState.AdValidCheck);
    	
    	boolean ret = validateEnvironment();
    	if (!ret) {
    		return;
    	}
    	
		Log.getInstance().e(logTag, "load");
		setAdState(ADState.AdWillLoaded);
		
		// A null base URL ends the request with INVALID_AD_URL before any network work.
		String urlString = AdURL.getUrl(AccountType.RSENSE_AD);
		if (urlString == null) {
			setAdStateWithError(ADState.AdError, ADErrorCode.INVALID_AD_URL);
			return;
		}
		
		AdUserData user = new AdUserData();
		user.setcId(clientId);
		user.setTerms(terms);
		
		if (adInfo != null) {
			user.setAdInfo(adInfo);
		}
		
		String url = (urlString += AdURL.getParam(user, context));
		
		if (context != null) {
			String uuid = RemonUtil.getAndroidAdId(context);
			Log.getInstance().e(logTag, "getUUID uuid : " + uuid);
			
			// No cached id yet: the request waits for the background lookup, and the task's
			// onPostExecute sends it.
			if (uuid == null) {
				AndroidAdIdTask task = new AndroidAdIdTask(url);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					task.execute();
				}
			} else {				
				sendRequest(url, uuid);
			}
		} else {
			setAdStateWithError(ADState.AdError, ADErrorCode.INVALID_CONTEXT);
			return;
		}
	}
	
	/**
	 * Checks run in a fixed order (client id, permission, activities), and only the first failure
	 * is reported.
	 */
	private boolean validateEnvironment() {
        boolean hasClientId = (clientId == null) ? false : true;
        boolean hasValidPermission = true;
        boolean hasValidActivity = true;
        
        if (hasClientId == false) {
        	setAdStateWithError(ADState.AdError, ADErrorCode.INVALID_CLIENT_ID);
            return false;
        }
        
        hasValidPermission = RemonUtil.CheckValidPermission(context);
        if (hasValidPermission == false) {
        	setAdStateWithError(ADState.AdError, ADErrorCode.PERMISSION_DENIED_ERROR);
        	return false;
        }
        
        hasValidActivity = RemonUtil.CheckValidActivity(context);
        if (hasValidActivity == false) {
        	setAdStateWithError(ADState.AdError, ADErrorCode.ACTIVITIES_IS_NOT_VAILD);
        	return false;
        }
        
		return true;
	}

	/**
	 * The id is joined with "&" as one more query parameter after those from AdURL.getParam.
	 * Replies arrive on adXmlHandler.
	 */
	private void sendRequest(String url, String uuid) {
		if (AdInterstitial.this.adXmlHandler != null ) {
			url += "&uuid=" + uuid;
			RemonHttpConnection conn = new RemonHttpConnection(AdInterstitial.this.adXmlHandler);
			conn.get(url);
		}
		Log.getInstance().d(logTag, "url : " + url);
	}
	
	private boolean hasClientId() {
		return clientId != null;
	}
	
	/*
	 * AdRequest handler 
	 */
	private Handler adXmlHandler = new Handler() {
		// Handler() binds to the Looper of the thread that constructs this object, so all three
		// handlers run their callbacks on that thread.
		@Override
		public void handleMessage(Message msg) {
			// DID_START means the request started, DID_SUCCEED means it succeeded with the XML String
			// in obj, and DID_ERROR means it failed with an Exception in obj.
			Message sMsg = null;
			switch (msg.what) {
			case RemonHttpConnection.DID_START:
				// A new request drops the previous response so stale data is not mixed with the
				// new one.
				contentDataList = null;
				contentData = null;
				break;
			case RemonHttpConnection.DID_SUCCEED:
				String xml = (String) msg.obj;
				try { 
					SAXParserFactory factory = SAXParserFactory.newInstance();
					factory.setNamespaceAware(true);
					SAXParser parser = factory.newSAXParser();
					XMLReader xmlReader = parser.getXMLReader();
					try {
						// Turning off external entities keeps the parser from loading outside
						// files or URLs that the response names.
						xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
						xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					} catch (SAXException ignored) {
						// Parser does not support these features
					}
					SaxParserHandler handler = new SaxParserHandler();
					xmlReader.setContentHandler(handler);
					InputStream stream = new ByteArrayInputStream(xml.getBytes("utf-8"));
					xmlReader.parse(new InputSource(stream));
					
					contentDataList = handler.getData();
					// Only the first entry is used; an empty list throws here and ends up as
					// LOAD_AD_ERROR in the catch below.
					contentData = contentDataList.get(0);
					
					// Result codes map as follows: "200" shows an ad; "0" gives NO_AD; "1" gives
					// INVALID_CLIENT_ID; "2" and "4" give their combined errors; any other value
					// gives CONNECTION_ERROR.
					if ("200".equals(contentData.getResultCode())) {
						linkAdTel = contentData.getLinkAdTel();
						linkAdUrl = contentData.getLinkAdURL();
						adHtml = contentData.getHtml();
						installPkgName = contentData.getInstallPkgName();
						installAppKey = contentData.getInstallAppKey();
						adNum = contentData.getAdnum();
						sizeCode = contentData.getSizeCode();
						// 1. Check Link Ad
						if ((linkAdUrl != null || linkAdTel != null) && contentData.getImageAdURL() != null && contentData.getImageAdSize() !=null ) {
								if (imageRequestHandler == null) {
									return;
								}
								// The message what value 1 is the only one imageRequestHandler
								// acts on.
								sMsg = imageRequestHandler.obtainMessage(1, contentData.getImageAdURL());
								imageRequestHandler.sendMessage(sMsg);
						}
						// 2. Check Html ad
						else if (contentData.getHtml() != null) {
							launchAdActivity();
						}
						// 3. Non found Ad. in XML
						else {
							setAdStateWithError(ADState.AdError, ADErrorCode.NO_AD);
						}
					}
					else if ("0".equals(contentData.getResultCode())) {
						setAdStateWithError(ADState.AdError, ADErrorCode.NO_AD);
					} 
					else if ("1".equals(contentData.getResultCode())) {
						setAdStateWithError(ADState.AdError, ADErrorCode.INVALID_CLIENT_ID);
					}
					else if ("2".equals(contentData.getResultCode())) {
						setAdStateWithError(ADState.AdError, ADErrorCode.INVALID_CLIENT_ID_OR_PACKAGENAME);
					}
					else if ("4".equals(contentData.getResultCode())) {
						setAdStateWithError(ADState.AdError, ADErrorCode.INVALID_CLIENT_ID_OR_UNSERVICEABLE_SDK_VERSION);
					}
					else {
						setAdStateWithError(ADState.AdError, ADErrorCode.CONNECTION_ERROR);
					}
					
					stream.close();
					if (xmlReader != null) {
						xmlReader.setContentHandler(null);
					}
				} catch (Exception e) {
					AdInterstitial.this.setAdStateWithError(ADState.AdError, ADErrorCode.LOAD_AD_ERROR);
					Log.getInstance().e(logTag, e.toString());
				}
				break;
			case RemonHttpConnection.DID_ERROR:
				// On DID_ERROR the connection puts the failure in obj as an Exception.
				Exception err =(Exception) msg.obj;
				Log.getInstance().e(logTag, "networkHandler DID_ERROR : " + err.toString());
				AdInterstitial.this.setAdStateWithError(ADState.AdError, ADErrorCode.CONNECTION_ERROR);
				 
				break;
			}
			return ;
		}
	};
	
	/*
	 * AdImage request handler 
	 */
	Handler imageRequestHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				String url = (String) msg.obj;
				if (bitmapHandler != null) {
					// AdRequestSuccess is set here, before the image download, so a later image
					// failure still moves the state to AdError.
					AdInterstitial.this.setAdState(ADState.AdRequestSuccess);
					Log.getInstance().e(logTag, "url : " + url);
					
					// Letters, digits, "_-!.~'()*" and "_:?/%&=" are kept, so scheme, path, query
					// and existing escapes survive. Everything else is escaped, for example
					// "a b.jpg" becomes "a%20b.jpg".
					url = Uri.encode(url, "_:?/%&=");
					
					RemonHttpConnection conn = new RemonHttpConnection(bitmapHandler);
					// The download result arrives on bitmapHandler.
					conn.bitmap(url);
				}
			}
			super.handleMessage(msg);
		}	
	};
	
	/*
	 * AdImage Content handler 
	 */	
	Handler bitmapHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RemonHttpConnection.DID_START:
				Log.getInstance().d(logTag, "imageHandler DID_START");
				contentDataList = null;
				break;
			case RemonHttpConnection.DID_SUCCEED:
				Log.getInstance().d(logTag, "imageHandler DID_SUCCEED");
				// The state becomes AdImageRequestSuccess even when obj turns out to be null
				// below.
				AdInterstitial.this.setAdState(ADState.AdImageRequestSuccess);
				
				if (msg.obj != null){					
					ContextWrapper contextWapper = new ContextWrapper(context);
					Bitmap bit = (Bitmap) msg.obj;
				
				// The image is written as full-quality JPEG to a fixed file name under the app's
				// files directory, replacing the previous ad image.
				try (FileOutputStream outStream = new FileOutputStream(contextWapper.getFilesDir().getAbsolutePath() + "/adimage")) {
					bit.compress(Bitmap.CompressFormat.JPEG, 100 , outStream);
				} catch (Exception e) {
					Log.getInstance().e(logTag, "IOException : " + e.toString());
					AdInterstitial.this.setAdStateWithError(ADState.AdError, ADErrorCode.LOAD_AD_ERROR);
					// A write failure reports LOAD_AD_ERROR and skips launching the activity.
					return;
				}
				launchAdActivity();
				} else {
					setAdStateWithError(ADState.AdError, ADErrorCode.LOAD_AD_ERROR);
				}
				
				break;
			case RemonHttpConnection.DID_ERROR:
				Log.getInstance().d(logTag, "imageHandler DID_ERROR");
				Exception err =(Exception) msg.obj;
				// obj may be null here, so only a non-null exception is turned into text for the
				// log.
				String errStr = null;
				if (err != null) {
					errStr = err.toString();
				}
				Log.getInstance().e(logTag, "imageHandler : " + errStr);
				AdInterstitial.this.setAdStateWithError(ADState.AdError, ADErrorCode.CONNECTION_ERROR);
				break;
			}
			return ;
		}
	};
	
	/*
	 *  Properties
	 */
	public String getcId() {
		return clientId;
	}

	public void setcId(String clientId) {
		// Must be set before requestAd; a null id fails validation with INVALID_CLIENT_ID.
		this.clientId = clientId;
	}
	
	public String getUserBGColor() {
		return userBgColor;
	}

	public void setUserBGColor(String bgcolor) {
		this.userBgColor = bgcolor;
	}

	public boolean isTerms() {
		return terms;
	}

	public void setTerms(boolean terms) {
		this.terms = terms;
	}

	public boolean isUseAutoClose() {
		return useAutoClose;
	}

	public void setUseAutoClose(boolean useAutoClose) {
		this.useAutoClose = useAutoClose;
	}

	public int getAutoCloseTime() {
		return autoCloseTime;
	}

	public void setAutoCloseTime(int autoCloseTime) {
		// Only forwarded to AdActivity when useAutoClose is true; the default is 10.
		this.autoCloseTime = autoCloseTime;
	}

	public AdInfo getAdinfo() {
		return adInfo;
	}

	public void setAdinfo(AdInfo adinfo) {
		// Optional; when set, it is added to the request parameters.
		this.adInfo = adinfo;
	}
	
	public void removeAd() {
		
	}
	
	public void setSDKLog(String log) {
		// The value goes both to the state helper and to sdkLog, which launchAdActivity passes to
		// AdActivity.
		this.getStateUtil().setSDKLog(log);
		sdkLog  = log;
	}
	
	/**
	 * Created on first use, which the constructor already triggers, so every state call shares one
	 * instance.
	 */
	private AdStateUtil getStateUtil() {
		if (stateUtil == null) {
			stateUtil = new AdStateUtil();
		}
		return stateUtil;
	}
	
	private void setAdState(ADState state) {		
		this.getStateUtil().setState(state);
	}
	
	private void setAdStateWithError(ADState state, ADErrorCode error) {
		this.getStateUtil().setState(state, error);
	}
	
	public ADState getState() {
		return this.getStateUtil().getState();
	}
	
	/**
	 * Builds an InterstitialObject from the stored response fields and the caller's settings, then
	 * starts AdActivity with it.
	 */
	private void launchAdActivity() {
		Intent intent = new Intent(activity, AdActivity.class);
		InterstitialObject interstialObject = new InterstitialObject();
		if (linkAdUrl != null) {
			interstialObject.setLink(linkAdUrl);
		}	
		if (linkAdTel != null) {
			interstialObject.setTel(linkAdTel);
		}
		if (useAutoClose) {
			interstialObject.setAutoCloseTime(autoCloseTime);
		}
		interstialObject.setAutoClose(useAutoClose);
		interstialObject.setSdkLog(sdkLog);
		
		if (adHtml != null) {
			interstialObject.setAdHtml(adHtml);
		}
		
		// Colour precedence runs user colour, then response colour, then black. For example, with
		// no user colour and a response colour of "#FFFFFF", the ad uses "#FFFFFF".
		String bgColor = userBgColor;
		if (bgColor ==  null) {
			if (contentData.getBackgroundColor() != null) {
				bgColor = contentData.getBackgroundColor();
			} else {
				bgColor = "#000000";
			}
		}
		interstialObject.setBgcolor(bgColor);
		if (installPkgName != null) {
			interstialObject.setInstallAppPkgName(installPkgName);
		}
		if (installAppKey != null) {
			interstialObject.setInstallAppKey(installAppKey);
		}
		if (adNum != null) {
			interstialObject.setAdNum(adNum);
		}
		if (sizeCode != null) {
			interstialObject.setSizeCode(sizeCode);
		}
		// NEW_TASK lets the start work even when context is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The object travels in the intent extras under the key "AdInterstitialObject".
		intent.putExtra("AdInterstitialObject", interstialObject);
		context.startActivity(intent);
	}
	
	
}
