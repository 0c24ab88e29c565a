/*
 * Buys a plan on PurchaseActivity, first with a cancelled answer that records no receipt. The test
 * then calls ResponseHandler.purchaseResponse itself, as a store delivering a purchase would, and
 * checks the receipt StandInServer stores and the status a new subscription sign-in reports.
 */
package com.brivitix.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.RadioButton;

import com.brivitix.AppTestCase;
import com.brivitix.android.billing.Consts.PurchaseState;
import com.brivitix.android.billing.ResponseHandler;
import com.brivitix.network.webutils.WebService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;

import standin.StandInServer;

/**
 * Buying a plan: the billing stand-in answers cancelled; the test plays the store for a purchase.
 */
public class PurchaseActivityTest extends AppTestCase {

	@Test
	public void buyIsCancelledAndADeliveredPurchaseSubscribes() throws Exception {
		signedIn("buyer1", false);
		final PurchaseActivity purchase = open(PurchaseActivity.class, new Intent());
		final RadioButton year = (RadioButton) purchase.findViewById(R.id.oneyearplan);
		// The prices and the enabled buy button only appear once loading has finished, so both are
		// polled together.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return year.getText().toString().equals("One year ($24.99)")
						&& purchase.findViewById(R.id.btnBuy).isEnabled();
			}
		});
		assertEquals("Intro month ($1.49)",
				((RadioButton) purchase.findViewById(R.id.intro_month_plan)).getText().toString());

		((Button) purchase.findViewById(R.id.btnBuy)).performClick();
		waitForDialog("you have not been charged").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// A cancelled buy sends no receipt to the server.
		assertTrue(StandInServer.records("receipt").isEmpty());

		ResponseHandler.purchaseResponse(PurchaseState.PURCHASED, "one_year_subscription",
				System.currentTimeMillis(), "store-receipt-1");
		waitForDialog("Your subscription is active.");
		List<Map<String, String>> receipts = StandInServer.records("receipt");
		assertEquals(1, receipts.size());
		assertEquals("buyer1", receipts.get(0).get("account"));
		assertEquals("store-receipt-1", receipts.get(0).get("receipt"));
		assertEquals("5", receipts.get(0).get("type"));
		// After the receipt is stored, a fresh subscription sign-in for the account reports status
		// 1.
		assertEquals(1, WebService.subscriptionSignIn("buyer1", "secret1", "device").getSubscriptionStatus());
	}
}
