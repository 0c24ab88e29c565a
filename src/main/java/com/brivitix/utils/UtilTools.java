/*
 * Static string, date and subscription helpers.
 */
package com.brivitix.utils;

import com.brivitix.android.SharedResources;
import com.brivitix.network.billing.SubscriptionProvider;

import java.util.Calendar;
import java.util.regex.Pattern;

public class UtilTools {
	private static final long MILLISECS_PER_DAY = 86400000L;
	private static final long MILLISECS_PER_HOUR = 3600000L;
	private static final long MILLISECS_PER_MINUTE = 60000L;
	private UtilTools(){}
	
	public static boolean isNullOrEmpty(String string){
		return string == null || string.length() == 0; 
	}
	
	public static boolean isNotBlank(String string){
		return string != null && string.trim().length() != 0; 
	}
	
	/**
	 * A new pattern is compiled on each call, and matches requires the whole string to fit one
	 * local part, '@', and a domain ending in two to six letters.
	 */
	public static boolean emailCheck(String s) {
		Pattern pattern = Pattern.compile("\\b([a-zA-Z0-9%_.+\\-]+)@([a-zA-Z0-9.\\-]+?\\.[a-zA-Z]{2,6})\\b");
		return pattern.matcher(s).matches();
	}
	
	/**
	 * The whole string must consist of characters outside the listed set; an empty string passes.
	 */
	public static boolean notContainsSpecialChars(String s) {
		//Spaces are rejected as well
		Pattern pattern = Pattern.compile("^([^\\<\\>\\{\\}\\[\\] \\&]*)$");
		return pattern.matcher(s).matches();
	}
	
	public static boolean notContainsSpecialCharsForName(String s) {
		//Spaces are allowed in names
		Pattern pattern = Pattern.compile("^([^\\<\\>\\{\\}\\[\\]\\&]*)$");
		return pattern.matcher(s).matches();
	}

	final static String HEXES = "abcdefhijklmnopq";
	/**
	 * Each byte becomes two characters from HEXES, high nibble first, so the output is twice the
	 * input length.
	 */
	public static String getHex(byte[] raw) {
		if (raw == null) {
			return null;
		}
		final StringBuilder hex = new StringBuilder(2 * raw.length);
		for (final byte b : raw) {
			hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
		}
		return hex.toString();
	}

	/**
	 * Adds whole months to a copy of start until it is no longer before end, so any partial month
	 * counts as one, and 0 is returned when start is not before end.
	 */
	public static int monthsBetween(Calendar startDate, Calendar endDate) {
	    Calendar date = (Calendar) startDate.clone();
	    int monthsBetween = 0;
	    while (date.before(endDate)) {
	        date.add(Calendar.MONTH, 1);
	        monthsBetween++;
	    }
	    return monthsBetween;
	}
	
	/**
	 * Each time has its zone offset added, so days are counted on local clocks; division
	 * truncates, so 47 hours gives 1.
	 */
	public static int daysBetween(Calendar startDate, Calendar endDate){
		long endL = endDate.getTimeInMillis() +endDate.getTimeZone().getOffset(endDate.getTimeInMillis());
		long startL = startDate.getTimeInMillis() +startDate.getTimeZone().getOffset(startDate.getTimeInMillis());
		return (int)( (endL - startL) / MILLISECS_PER_DAY);
	}

	public static boolean checkForSubscription()
	{

		// The OTP provider always counts as subscribed; otherwise the account's status must equal
		// 1.
		return SharedResources.getInstance().getSubscriptionProvider() == SubscriptionProvider.OTP ? true: 1 == SharedResources.getInstance().getAccountInfo().getSubscriptionStatus();
	}
}
