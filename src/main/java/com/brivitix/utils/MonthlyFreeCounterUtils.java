/*
 * Decides whether a monthly allowance remains, using settings from the helper. Months are counted
 * from the first counter date both to the last reset and to now; if now lies in a later month
 * window, the counter is zeroed, the reset date set to now, settings are saved and true is
 * returned. Otherwise the stored counter must be below limit.
 */
package com.brivitix.utils;

import com.brivitix.android.settings.DidiomSettings;
import com.brivitix.android.settings.ISettingAccessHelper;

import java.util.Calendar;
import java.util.Date;

public class MonthlyFreeCounterUtils {
	

	public static boolean notReachedLimit(ISettingAccessHelper settingHelper,int limit){
		boolean ret = false;
		DidiomSettings settings = settingHelper.getSettings();
		Date firstTimeCounterDate = settings.getFirstTimeCounterDate();
		Date lastResetDate = settings.getLastResetDate();
		Calendar firstTimeCounterCal = Calendar.getInstance();
		firstTimeCounterCal.setTime(firstTimeCounterDate);
		Calendar lastResetCal = Calendar.getInstance();
		lastResetCal.setTime(lastResetDate);
		// Months are windows starting on the first counter's day: a start on the 10th and a reset
		// on the 5th of the next month give 1, while now on the 12th of that month gives 2, so a
		// reset follows.
		int resetMonthPast = UtilTools.monthsBetween(firstTimeCounterCal, lastResetCal);
		int currentMonthPast = UtilTools.monthsBetween(firstTimeCounterCal, Calendar.getInstance());
		
		// A new month has started since the last reset, so the counter starts over
		if (resetMonthPast < currentMonthPast){
			settings.setCounter(0L);
			settings.setLastResetDate(new Date());
			settingHelper.recordSetting();
			ret = true;
		}else{
			long milliSecUsed = settings.getCounter();
			if (milliSecUsed < limit){
				ret = true;
			}
		}
		
		return ret;
	}
}
