/*
 * Stand-in for the Google Play in-app billing service (not rebuilt: billing services are not
 * rebuilt here). A plain stand-in that answers unpaid: billing is supported, nothing is owned and
 * a purchase flow ends without a payment. Only test code may set paid.
 */
package com.android.vending.billing;

import java.util.LinkedHashMap;
import java.util.Map;

public class BillingService {
	/** Whether a purchase flow ends paid; false unless a test sets it. */
	public static boolean paid = false;

	/** Owned SKUs and the developer payload each was bought with. */
	private static final Map<String, String> owned = new LinkedHashMap<String, String>();

	public static boolean isBillingSupported() {
		return true;
	}

	/** Runs a purchase flow; it owns the SKU only when paid. */
	public static synchronized boolean buy(String sku, String developerPayload) {
		if (!paid) return false;
		owned.put(sku, developerPayload);
		return true;
	}

	public static synchronized Map<String, String> getOwned() {
		return new LinkedHashMap<String, String>(owned);
	}

	public static synchronized boolean consume(String sku) {
		return owned.remove(sku) != null;
	}
}
