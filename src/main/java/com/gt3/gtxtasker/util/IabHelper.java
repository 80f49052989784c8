/*
 * Wraps the Play billing service in the listener-based IabHelper interface: startSetup records
 * whether billing is supported, and only a successful setup lets launchPurchaseFlow buy. Every
 * method calls its listener on the caller's thread before returning, despite the Async names, and
 * results are IabResult codes. Owned products come back as an Inventory of Purchase objects keyed
 * by SKU, and consumeAsync takes one of those purchases back by its SKU. After dispose, purchases
 * fail until startSetup runs again.
 */
package com.gt3.gtxtasker.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.vending.billing.BillingService;

import java.util.Map;

/**
 * In-app billing through the Play billing service: setup, purchase flows, the owned inventory and
 * consuming a purchase. Results reach the given listeners.
 */
public class IabHelper {
	/**
	 * Of these codes, only 0 counts as success in IabResult.isSuccess; every other code is a
	 * failure.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_BAD_RESPONSE = -1002;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private Context context;
	private final String signatureBase64;
	private boolean setupDone = false;

	public IabHelper(Context ctx, String base64PublicKey) {
		context = ctx.getApplicationContext();
		signatureBase64 = base64PublicKey;
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		// The purchase flow reads this flag, but the inventory and consume calls do not.
		setupDone = BillingService.isBillingSupported();
		listener.onIabSetupFinished(setupDone ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")
				: new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
	}

	/**
	 * The purchase ends at once: paid, the product is owned and the listener gets the purchase;
	 * otherwise the listener gets a failure.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		// Calling this before startSetup, or after dispose, reaches the listener as a failure with
		// a null purchase.
		if (!setupDone) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing is not set up."), null);
		} else if (BillingService.buy(sku, extraData)) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(sku, extraData));
		} else {
			// A failed purchase reaches the listener with a null purchase, so listeners must check
			// the result before using it.
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "Purchase not paid."), null);
		}
	}

	/**
	 * Purchase flows end without an activity result, so no result is the billing's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		Inventory inventory = new Inventory();
		// Each owned entry maps a SKU to the payload it was bought with; Inventory keys purchases
		// by SKU, so each SKU appears once.
		for (Map.Entry<String, String> owned : BillingService.getOwned().entrySet()) {
			inventory.addPurchase(new Purchase(owned.getKey(), owned.getValue()));
		}
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		// A null purchase short-circuits before the service call and gets the failure result,
		// which also keeps the message concatenation below from dereferencing null.
		boolean consumed = purchase != null && BillingService.consume(purchase.getSku());
		listener.onConsumeFinished(purchase, consumed ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
				: new IabResult(IABHELPER_BAD_RESPONSE, "Error consuming purchase."));
	}

	public void dispose() {
		// Clearing the flag makes any later purchase fail until setup is run again.
		setupDone = false;
		context = null;
	}
}
