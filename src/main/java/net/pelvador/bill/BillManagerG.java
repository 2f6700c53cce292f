/*
 * Wraps IabHelper in-app billing for an Activity. The constructor starts setup, and if setup
 * succeeds while Main.active is set, the inventory query consumes any owned product listed in
 * TomsManager.billingItems. buy stores the caller's Handler, tags the purchase with the member's
 * email as payload, and launches the flow. The Activity must forward results to
 * handleActivityResult. The purchase listener then reports to the Handler with message 9102,
 * carrying the Purchase on success and no object on failure.
 */
package net.pelvador.bill;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import net.pelvador.R;
import net.pelvador.act.Main;
import net.pelvador.app.TomsLog;
import net.pelvador.app.TomsManager;
import net.pelvador.bill.google.IabHelper;
import net.pelvador.bill.google.IabResult;
import net.pelvador.bill.google.Inventory;
import net.pelvador.bill.google.Purchase;

public class BillManagerG extends TomsLog {
	public static final String ITEM_PRODUCT_ID_TEST = "android.test.purchased";
	private IabHelper billingHelper;
	protected Activity context;
	/**
	 * Set by buy, and read by bought and failToBuy for every outcome of the current purchase.
	 */
	private Handler handler;

	private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (result.isFailure()) {
				log("Failed to query inventory: " + result);
				return;
			} else {
				// does the user own a consumable product? if so, remove it
				for (int i = 0; i < TomsManager.billingItems.size(); i++) {
					// Each known product id is looked up, and a non-null Purchase means it is
					// still owned and gets consumed.
					Purchase purchase = inventory.getPurchase(TomsManager.billingItems.get(i).productId);
					boolean owned = (purchase == null) ? false : true;
					if (owned) {
						log(".onQueryInventoryFinished : " + purchase.getSku());
						billingHelper.consumeAsync(purchase, mConsumeFinishedListener);
					}
				}
				
				/* For TEST */
				if (TomsManager.isDev) {
					// The test product id is consumed as well, but only while TomsManager.isDev is
					// set.
					Purchase purchase = inventory.getPurchase(ITEM_PRODUCT_ID_TEST);
					boolean owned = (purchase == null) ? false : true;
					if (owned) {
						log(".onQueryInventoryFinished : " + purchase.getSku());
						billingHelper.consumeAsync(purchase, mConsumeFinishedListener);
					}
				}
			}
		}
	};

	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			log(".onIabPurchaseFinished : " + result + ", purchase: " + purchase);
			if (result.isFailure()) {
				log(".onIabPurchaseFinished : " + result);
				// Response code 7 also shows the err_billing_connect toast before the failure is
				// reported.
				if (result.getResponse() == 7)
					toast(R.string.err_billing_connect);
				failToBuy();
				return;
			} else if (!verifyDeveloperPayload(purchase)) {
				log(".onIabPurchaseFinished : Authenticity verification failed.");
				failToBuy();
				return;
			} else {
				// Only skus listed in TomsManager.billingItems reach the Handler; any other sku is
				// logged and no message is sent.
				if (containsItem(purchase.getSku()))
					bought(purchase);
				else log(".OnIabPurchaseFinishedListener : unknown purchase " + purchase.getSku());
			}
		}
	};

	private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			log("Consumption finished. Purchase: " + purchase + ", result: " + result);
		}
	};

	private IabHelper.OnIabSetupFinishedListener billSetupListener = new IabHelper.OnIabSetupFinishedListener() {
		public void onIabSetupFinished(IabResult result) {
			if (!result.isSuccess()) {
				log(".onIabSetupFinished : " + result);
				return;
			} else if (Main.active) {
				// IAB is set up; consume any items still owned
				billingHelper.queryInventoryAsync(mGotInventoryListener);
			}
		}
	};

	public BillManagerG(final Activity context) {
		this.context = context;
		final String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

		billingHelper = new IabHelper(context, base64EncodedPublicKey);
		billingHelper.enableDebugLogging(true);
		billingHelper.startSetup(billSetupListener);
	}

	public void destroy() {
		if (billingHelper != null)
			billingHelper.dispose();
		billingHelper = null;
	}

	/**
	 * Returns whatever the helper reports about handling the result, or false once destroy has
	 * cleared the helper.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (billingHelper != null)
			return billingHelper.handleActivityResult(requestCode, resultCode, data);
		else return false;
	}

	/**
	 * The handler must be stored before the flow starts because the listeners post to it. 7777 is
	 * the request code for the purchase activity.
	 */
	public void buy(String productId, Handler handler) throws Exception {
		log(".buy : " + productId);
		this.handler = handler;
		String payload = TomsManager.me.email;

		billingHelper.launchPurchaseFlow(context, productId, 7777, mPurchaseFinishedListener, payload);
	}

	private void bought(Purchase purchase) {
		log(".bought");
		if (purchase != null) {
			log(".bought : " + purchase.getSku());
			// The Purchase travels as msg.obj. failToBuy sends the same what value with obj left
			// null, so the receiver tells the outcomes apart by obj.
			Message msg = handler.obtainMessage(9102);
			msg.obj = purchase;
			msg.sendToTarget();
			// Consumed right after delivery, so the product does not stay owned.
			billingHelper.consumeAsync(purchase, mConsumeFinishedListener);
		} else {
			log(".bought : null");
			failToBuy();
		}
	}

	private void failToBuy() {
		handler.obtainMessage(9102).sendToTarget();
		billingHelper.flagEndAsync();
	}

	/**
	 * Verifies the developer payload of a purchase.
	 */
	private boolean verifyDeveloperPayload(Purchase p) {
		// Both the payload, which buy set to the member's email, and the package name must match
		// the current values.
		return (p.getDeveloperPayload().equals(TomsManager.me.email))
				&& (p.getPackageName().equals(context.getPackageName()));
	}

	protected void toast(int messageId) {
		Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show();
	}

	private boolean containsItem(String productId) {
		for (int i = 0; i < TomsManager.billingItems.size(); i++)
			if (TomsManager.billingItems.get(i).productId.equals(productId)) return true;
		return false;
	}
}
