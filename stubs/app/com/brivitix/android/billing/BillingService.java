/*
 * Stand-in for the app store's in-app billing service (not rebuilt here). The stand-in store is
 * reachable and supports billing, but it answers every purchase request as cancelled by the user:
 * nothing here can mark an account as paid.
 */
package com.brivitix.android.billing;

import android.content.Context;

import com.brivitix.android.billing.Consts.PurchaseState;
import com.brivitix.android.billing.Consts.ResponseCode;

public class BillingService {

	public class RequestPurchase {
		public final String productId;
		public final String developerPayload;

		public RequestPurchase(String productId, String developerPayload) {
			this.productId = productId;
			this.developerPayload = developerPayload;
		}
	}

	public class RestoreTransactions {
	}

	private Context context;

	public void setContext(Context context) {
		this.context = context;
	}

	public boolean checkBillingSupported() {
		ResponseHandler.checkBillingSupportedResponse(context != null);
		return context != null;
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		if (productId == null) {
			return false;
		}
		ResponseHandler.responseCodeReceived(new RequestPurchase(productId,
				developerPayload), ResponseCode.RESULT_USER_CANCELED);
		ResponseHandler.purchaseResponse(PurchaseState.CANCELED, productId,
				System.currentTimeMillis(), null);
		return true;
	}

	public void unbind() {
		context = null;
	}
}
