/*
 * Stores a first-count date, a last-reset date and a used count in DidiomSettings through the
 * ISettingAccessHelper that Lookup finds. It then asks notReachedLimit whether a given limit is
 * still above the count. Within one month, 5000 used is under a limit of 6000 but not under 5000.
 * When the dates lie over a month back, the call resets the counter to 0 and the reset date to
 * now.
 */
package com.brivitix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivitix.AppTestCase;
import com.brivitix.android.settings.DidiomSettings;
import com.brivitix.android.settings.ISettingAccessHelper;

import java.util.Date;

import org.junit.Test;
import org.openide.util.Lookup;

/** The monthly free play counter, read from and reset in the app's stored settings. */
public class MonthlyFreeCounterUtilsTest extends AppTestCase {
	private static final long DAY = 86400000L;

	@Test
	public void limitHoldsWithinAMonthAndResetsInANewOne() {
		ISettingAccessHelper helper = Lookup.getDefault().lookup(ISettingAccessHelper.class);
		long now = System.currentTimeMillis();
		// First counted a day ago and reset an hour ago, so both fall inside the current month.
		store(helper, now - DAY, now - 3600000L, 5000L);
		assertTrue(MonthlyFreeCounterUtils.notReachedLimit(helper, 6000));
		assertFalse(MonthlyFreeCounterUtils.notReachedLimit(helper, 5000));

		// first counted 40 days ago, last reset 5 days after that: this month starts over
		store(helper, now - 40 * DAY, now - 35 * DAY, 5000L);
		assertTrue(MonthlyFreeCounterUtils.notReachedLimit(helper, 5000));
		DidiomSettings stored = helper.getSettings();
		assertEquals(0L, stored.getCounter());
		assertTrue(stored.getLastResetDate().getTime() >= now);
		// After the reset the count is 0, and a limit of 0 counts as reached because the check is
		// strictly below.
		assertFalse(MonthlyFreeCounterUtils.notReachedLimit(helper, 0));
	}

	private static void store(ISettingAccessHelper helper, long firstCounted, long lastReset, long used) {
		DidiomSettings settings = helper.getSettings();
		settings.setFirstTimeCounterDate(new Date(firstCounted));
		settings.setLastResetDate(new Date(lastReset));
		settings.setCounter(used);
		// recordSetting saves the changed settings, so the next helper read sees them.
		helper.recordSetting();
	}
}
