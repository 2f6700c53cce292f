/*
 * Holds the current ad state and turns state changes into listener callbacks and log lines. Every
 * setState variant stores the new state first, then notifies the matching AdListener callback if
 * the listener and that callback are both non-null. The two-argument variant also writes a log
 * line via the SDK tag; the three-argument variant only reports failures with the caller's own
 * message.
 */
package kr.co.priretec.remonsdk.util;

import kr.co.priretec.remonsdk.AdListener;
import kr.co.priretec.remonsdk.common.AdConstant.ADErrorCode;
import kr.co.priretec.remonsdk.common.AdConstant.ADState;

public class AdStateUtil {
	/**
	 * Starts as AdReady until the first setState.
	 */
	private ADState mState	= ADState.AdReady;
	private String sdkLogTag = null;
	private AdListener mOnAdListener = null;

	public void setSDKLog(String tagName) {
		sdkLogTag = tagName;
	}
	
	public void setAdListener(AdListener listener) {
		mOnAdListener = listener;
	}
	
	public ADState getState(){
		return mState;
	}
	
	public void setState(ADState s){
		setState(s, null);
	}
	
	/**
	 * AdWillLoaded, AdLoaded, AdStop and AdError each fire one callback; AdStop reports as closed.
	 * Other states only log. For AdError, the message comes from RemonUtil.AdErrorCodeToString.
	 */
	public void setState(ADState s, ADErrorCode errorCode){
		mState = s;
		if(mState == ADState.AdWillLoaded && mOnAdListener != null) {
			if(mOnAdListener.OnAdWillLoadListener != null) {
				mOnAdListener.OnAdWillLoadListener.OnAdWillLoad();
			}
		}
		
		if(mState == ADState.AdLoaded && mOnAdListener != null) {
			if(mOnAdListener.OnAdLoadedListener != null) {
				mOnAdListener.OnAdLoadedListener.OnAdLoaded();
			}
		}
		
		if(mState == ADState.AdStop && mOnAdListener != null) {
			if(mOnAdListener.OnAdClosedListener != null) {
				mOnAdListener.OnAdClosedListener.OnAdClosed();
			}
		}
		
		if(mState == ADState.AdError && mOnAdListener != null) {
			if(mOnAdListener.OnAdFailedListener != null) {
				mOnAdListener.OnAdFailedListener.OnAdFailed(errorCode, RemonUtil.AdErrorCodeToString(errorCode));
			}
		}
		
		// With an error code the log line is the state name plus a message line; without one, it
		// is just the state name.
		if (errorCode != null) {
			writeLog(mState + "\nmessage : " + RemonUtil.AdErrorCodeToString(errorCode));
		} else {
			writeLog(mState + "");
		}
		
	}
	
	/**
	 * Stores any state but calls back only for AdError, passing addErrMessage in place of the
	 * mapped text. It writes no log line.
	 */
	public void setState(ADState s, ADErrorCode errorCode, String addErrMessage){
		mState = s;
		if(mState == ADState.AdError && mOnAdListener != null) {
			if(mOnAdListener.OnAdFailedListener != null) {
				mOnAdListener.OnAdFailedListener.OnAdFailed(errorCode, addErrMessage);
			}
		}
	}
	
	/**
	 * Silent until setSDKLog supplies a tag. AdError logs at error level and every other state at
	 * verbose.
	 */
	private void writeLog(String message) {
		if (sdkLogTag != null) {
			if (mState == ADState.AdError) {
				android.util.Log.e(sdkLogTag, message);
			} else {
				android.util.Log.v(sdkLogTag, message);
			}
		}
	}
}
