package com.brivitix.network.billing;

/**
 * Who sells the subscription. The names are sent to the server as text.
 */
public enum SubscriptionProvider {
	android, OTP, DEMO
}
