package net.pelvador.bill.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.BillingService;

import java.util.List;

import net.pelvador.app.TomsLog;

import org.json.JSONException;

/**
 * In-app billing for BillManagerG: setup, the owned items, the purchase flow and consumption.
 * Results reach the listeners on the main thread, after the call that asked for them has returned.
 * A purchase flow ends in handleActivityResult with the data of the store's purchase screen.
 */
public class IabHelper {

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private Context context;
	private Handler handler = new Handler(Looper.getMainLooper());
	private boolean debugLogging = false;
	private boolean setupDone = false;

	// The purchase flow in progress: its request code and listener, which is null when none is.
	private int purchaseRequestCode;
	private OnIabPurchaseFinishedListener purchaseListener;

	/**
	 * The key is the app's public key for the store's signatures. Purchases are checked by
	 * BillManagerG (payload, package, sku) and by the server, which gets the signature.
	 */
	public IabHelper(Context context, String base64PublicKey) {
		this.context = context.getApplicationContext();
	}

	public void enableDebugLogging(boolean enable) {
		debugLogging = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				int response = BillingService.isBillingSupported(context.getPackageName());
				setupDone = response == BillingService.RESULT_OK;
				log(".startSetup : " + response);
				listener.onIabSetupFinished(new IabResult(response, setupDone ? "Setup successful." : "Billing not supported."));
			}
		});
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Inventory inventory = new Inventory();
				IabResult result = new IabResult(BillingService.RESULT_OK, "Inventory refresh successful.");
				try {
					List<String> purchases = BillingService.getPurchases(context.getPackageName());
					for (String json : purchases) {
						inventory.addPurchase(new Purchase(json, ""));
					}
				} catch (JSONException e) {
					result = new IabResult(BillingService.RESULT_ERROR, "Bad purchase data: " + e.getMessage());
				}
				log(".queryInventory : " + result);
				listener.onQueryInventoryFinished(result, inventory);
			}
		});
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				int response = BillingService.consumePurchase(context.getPackageName(), purchase.getToken());
				log(".consume : " + purchase.getSku() + ", " + response);
				listener.onConsumeFinished(purchase, new IabResult(response, "Consume " + purchase.getSku()));
			}
		});
	}

	/**
	 * Opens the store's purchase screen for the sku. Its answer comes back, as a finished activity's
	 * would, through handleActivityResult with this request code. The payload returns in the
	 * purchase.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, final int requestCode,
			OnIabPurchaseFinishedListener listener, String payload) {
		log(".launchPurchaseFlow : " + sku);
		if (!setupDone) {
			listener.onIabPurchaseFinished(new IabResult(BillingService.RESULT_ERROR, "Billing is not set up."), null);
			return;
		}

		purchaseRequestCode = requestCode;
		purchaseListener = listener;
		final Intent data = BillingService.purchase(activity.getPackageName(), sku, payload);
		final int resultCode = data.getIntExtra(BillingService.RESPONSE_CODE, BillingService.RESULT_ERROR) == BillingService.RESULT_OK
				? Activity.RESULT_OK : Activity.RESULT_CANCELED;
		handler.post(new Runnable() {
			@Override
			public void run() {
				handleActivityResult(requestCode, resultCode, data);
			}
		});
	}

	/**
	 * Ends the purchase flow with the purchase screen's result. False when the result is not for
	 * the flow in progress.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (purchaseListener == null || requestCode != purchaseRequestCode)
			return false;

		OnIabPurchaseFinishedListener listener = purchaseListener;
		flagEndAsync();

		int response = (data == null) ? BillingService.RESULT_ERROR : data.getIntExtra(BillingService.RESPONSE_CODE, BillingService.RESULT_ERROR);
		log(".handleActivityResult : " + resultCode + ", " + response);
		if (resultCode != Activity.RESULT_OK || response != BillingService.RESULT_OK) {
			// A cancelled screen with no code of its own counts as the user's cancel.
			if (response == BillingService.RESULT_OK)
				response = BillingService.RESULT_USER_CANCELED;
			listener.onIabPurchaseFinished(new IabResult(response, "Purchase not completed."), null);
			return true;
		}

		try {
			Purchase purchase = new Purchase(data.getStringExtra(BillingService.INAPP_PURCHASE_DATA),
					data.getStringExtra(BillingService.INAPP_DATA_SIGNATURE));
			listener.onIabPurchaseFinished(new IabResult(response, "Purchase successful."), purchase);
		} catch (Exception e) {
			listener.onIabPurchaseFinished(new IabResult(BillingService.RESULT_ERROR, "Bad purchase data: " + e.getMessage()), null);
		}
		return true;
	}

	/**
	 * Drops the purchase flow in progress, so a later result for it is not handled.
	 */
	public void flagEndAsync() {
		purchaseListener = null;
	}

	/**
	 * No listener is called after this.
	 */
	public void dispose() {
		handler.removeCallbacksAndMessages(null);
		purchaseListener = null;
		setupDone = false;
	}

	private void log(String msg) {
		if (debugLogging) TomsLog.log(this, msg);
	}
}
