/*
 * Saves and loads the app's one DidiomSettings object.
 */
package com.brivitix.android.settings;

public interface ISettingAccessHelper {
	void recordSetting();
	
	DidiomSettings getSettings();
}
