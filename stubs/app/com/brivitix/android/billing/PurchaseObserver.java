/*
 * Stand-in for the app store's in-app billing client (not rebuilt here): receives the store's
 * answers and delivers each callback on the UI thread through the given Handler.
 */
package com.brivitix.android.billing;

import android.app.Activity;
import android.os.Handler;

import com.brivitix.android.billing.Consts.PurchaseState;
import com.brivitix.android.billing.Consts.ResponseCode;

public abstract class PurchaseObserver {
	/**
	 * This stub stores the activity but never reads it. The billing sample's observer uses it to
	 * start the store's buy page.
	 */
	private final Activity activity;
	private final Handler handler;

	public PurchaseObserver(Activity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(PurchaseState purchaseState,
			String itemId, long purchaseTime, String receipt);

	public abstract void onRequestPurchaseResponse(
			BillingService.RequestPurchase request, ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(
			BillingService.RestoreTransactions request, ResponseCode responseCode);

	void postBillingSupported(final boolean supported) {
		handler.post(new Runnable() {
			public void run() {
				onBillingSupported(supported);
			}
		});
	}

	void postPurchaseStateChange(final PurchaseState purchaseState,
			final String itemId, final long purchaseTime, final String receipt) {
		handler.post(new Runnable() {
			public void run() {
				onPurchaseStateChange(purchaseState, itemId, purchaseTime, receipt);
			}
		});
	}

	void postRequestPurchaseResponse(final BillingService.RequestPurchase request,
			final ResponseCode responseCode) {
		handler.post(new Runnable() {
			public void run() {
				onRequestPurchaseResponse(request, responseCode);
			}
		});
	}

	void postRestoreTransactionsResponse(final BillingService.RestoreTransactions request,
			final ResponseCode responseCode) {
		handler.post(new Runnable() {
			public void run() {
				onRestoreTransactionsResponse(request, responseCode);
			}
		});
	}
}
