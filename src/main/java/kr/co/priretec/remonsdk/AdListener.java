package kr.co.priretec.remonsdk;

import kr.co.priretec.remonsdk.common.AdConstant.ADErrorCode;

/**
 * The app's callbacks for an AdView or AdInterstitial. Each one is optional: a field left null is
 * skipped.
 */
public class AdListener {

	public interface OnAdWillLoadListener {
		void OnAdWillLoad();
	}

	public interface OnAdLoadedListener {
		void OnAdLoaded();
	}

	public interface OnAdClosedListener {
		void OnAdClosed();
	}

	public interface OnAdFailedListener {
		void OnAdFailed(ADErrorCode errorCode, String message);
	}

	public interface OnAdClickedListener {
		void OnClickedAd();
	}

	public OnAdWillLoadListener OnAdWillLoadListener = null;
	public OnAdLoadedListener OnAdLoadedListener = null;
	public OnAdClosedListener OnAdClosedListener = null;
	public OnAdFailedListener OnAdFailedListener = null;
	public OnAdClickedListener OnAdClickedListener = null;
}
