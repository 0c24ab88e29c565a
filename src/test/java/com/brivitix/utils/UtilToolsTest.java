/*
 * Feeds UtilTools' field checks with inputs on both sides of each rule: blank detection, the
 * special-character checks for ids and for names, email shape, and the whole-day count between two
 * Calendar times.
 */
package com.brivitix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

/** The input rules the sign-in, sign-up and reminder screens apply. */
public class UtilToolsTest {

	@Test
	public void blankFieldsAreCaught() {
		assertFalse(UtilTools.isNotBlank(null));
		assertFalse(UtilTools.isNotBlank(" \t"));
		assertTrue(UtilTools.isNotBlank(" a "));
	}

	@Test
	public void idsAndPasswordsRefuseSpecialCharsAndSpacesNamesOnlySpecialChars() {
		assertTrue(UtilTools.notContainsSpecialChars("ann1234"));
		// A space fails the id check, while the name check below accepts a space and refuses
		// symbols such as &.
		assertFalse(UtilTools.notContainsSpecialChars("ann 1234"));
		assertFalse(UtilTools.notContainsSpecialChars("ann<b>"));
		assertTrue(UtilTools.notContainsSpecialCharsForName("Mary Ann"));
		assertFalse(UtilTools.notContainsSpecialCharsForName("Mary&Ann"));
	}

	@Test
	public void emailNeedsOneAtAndADottedDomain() {
		assertTrue(UtilTools.emailCheck("ann.lee+music@mail.example.com"));
		assertFalse(UtilTools.emailCheck("ann@mail"));
		// A doubled @ or a space is enough on its own to fail.
		assertFalse(UtilTools.emailCheck("ann@@mail.example"));
		assertFalse(UtilTools.emailCheck("ann lee@mail.example"));
	}

	@Test
	public void daysBetweenCountsWholeDaysOfLocalTime() {
		Calendar start = Calendar.getInstance();
		// 23:00 plus two hours crosses midnight yet counts as 0 days, and adding 40 days gives 40.
		// Only whole days that have passed are counted, not calendar dates crossed.
		start.set(2024, Calendar.MARCH, 1, 23, 0);
		Calendar end = (Calendar) start.clone();
		end.add(Calendar.HOUR_OF_DAY, 2);
		assertEquals(0, UtilTools.daysBetween(start, end));
		end.add(Calendar.DAY_OF_MONTH, 40);
		assertEquals(40, UtilTools.daysBetween(start, end));
	}
}
