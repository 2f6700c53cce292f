/*
 * Looks up an advertising identifier on a worker thread for a request URL that still lacks one,
 * falling back to the device's ANDROID_ID when the Google Play services lookup throws.
 * onPostExecute, back on the UI thread, stores the id through RemonUtil so later loadAd calls can
 * skip this task, then hands the URL and id to AdView.sendRequest.
 */
package kr.co.priretec.remonsdk;

import android.os.AsyncTask;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import kr.co.priretec.remonsdk.util.Log;
import kr.co.priretec.remonsdk.util.RemonUtil;

	class AndroidAdIdTask extends AsyncTask {
		private String adId = null;
		private String requestUrl = null;
		private AdView adView;


		AndroidAdIdTask(AdView av, String url) {
			super();

			adView = av;
			requestUrl = url;
		}


		@Override
		protected void onPreExecute() {

			Log.getInstance().e(AdView.TAG, "onPreExecute--------------------1");
			super.onPreExecute();

		}

		@Override
		protected Object doInBackground(Object... params) {

			Log.getInstance().e(AdView.TAG, "doInBackground--------------------2");
			try {
				// getAdvertisingIdInfo blocks and is not allowed on the main thread, which is why
				// it runs in doInBackground; any exception here, such as Play services being
				// unavailable, switches to ANDROID_ID.
				adId = AdvertisingIdClient.getAdvertisingIdInfo(adView.context)
						.getId();
		    } catch (Exception e) {
		    	adId = Settings.Secure.getString(adView.context.getContentResolver(), Settings.Secure.ANDROID_ID);
		        Log.getInstance().e(AdView.TAG, "Exception : " + e.toString());
		    }
			Log.getInstance().e(AdView.TAG, "doInBackground--------------------" + "id : " + adId);
			return adId;
		}

		@Override
		protected void onPostExecute(Object result) {

			String res = (String) result;

			Log.getInstance().e(AdView.TAG, "onPostExecute--------------------" + 3);
			// The id is stored before the request is sent, so the next loadAd finds it and sends
			// directly.
			RemonUtil.setAndroidAdId(adView.context, res);
			Log.getInstance().e(AdView.TAG, "onPostExecute " + "id : " + res);
			adView.sendRequest(requestUrl, res);

			super.onPostExecute(result);
		}
	}
