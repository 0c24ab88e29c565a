/*
 * Stand-in for the app store's in-app billing client (not rebuilt here): the purchase states and
 * response codes that PurchaseActivity reads.
 */
package com.brivitix.android.billing;

public class Consts {
	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED
	}

	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED
	}
}
