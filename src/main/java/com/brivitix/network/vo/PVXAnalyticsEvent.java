/*
 * Analytics event names; lowercase constants, so name() returns these exact strings.
 */
package com.brivitix.network.vo;

public enum PVXAnalyticsEvent {
	first_launch, sign_up, sign_in, billing_page, purchase_finish, first_time_play;
}
