/*
 * Stand-in for the app store's in-app billing client (not rebuilt here): hands the store's answers
 * to the registered observer. The stand-in store itself only ever answers "cancelled"; a test plays
 * the store by calling these methods itself.
 */
package com.brivitix.android.billing;

import com.brivitix.android.billing.Consts.PurchaseState;
import com.brivitix.android.billing.Consts.ResponseCode;

public class ResponseHandler {
	private static PurchaseObserver purchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		purchaseObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		if (purchaseObserver == observer) {
			purchaseObserver = null;
		}
	}

	public static synchronized void checkBillingSupportedResponse(boolean supported) {
		if (purchaseObserver != null) {
			purchaseObserver.postBillingSupported(supported);
		}
	}

	public static synchronized void purchaseResponse(PurchaseState purchaseState,
			String productId, long purchaseTime, String receipt) {
		if (purchaseObserver != null) {
			purchaseObserver.postPurchaseStateChange(purchaseState, productId,
					purchaseTime, receipt);
		}
	}

	public static synchronized void responseCodeReceived(
			BillingService.RequestPurchase request, ResponseCode responseCode) {
		if (purchaseObserver != null) {
			purchaseObserver.postRequestPurchaseResponse(request, responseCode);
		}
	}

	public static synchronized void responseCodeReceived(
			BillingService.RestoreTransactions request, ResponseCode responseCode) {
		if (purchaseObserver != null) {
			purchaseObserver.postRestoreTransactionsResponse(request, responseCode);
		}
	}
}
