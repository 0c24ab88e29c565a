package com.brivitix.constants;

import android.os.Build;

/**
 * Version uses Build.VERSION.SDK_INT, so it is built at class load, e.g. "...android.sdk10..." on
 * SDK 10, and is not inlined into callers like the literals.
 */
public class Values
{
	// About the version of the application.
	static public final String Version = "1.0.0" + ".android.sdk" + Build.VERSION.SDK_INT + ".full.art.snap";
    /**
     * Set once at class load, so it differs on every process start.
     */
    public static final long AppID = System.currentTimeMillis();
    
    /**
     * 60 * 60 * 1000 = 3,600,000 ms, the one hour quoted in Strings.CounterLimitationMsg; change
     * both together.
     */
    static public final int MaxMonthlyFreeMillisecond = 60 * 60 * 1000;
    /**
     * 45 * 60 * 1000 = 2,700,000 ms, below the monthly limit above.
     */
    static public final int DisplayPurchaseViewAt45Min = 45 * 60 * 1000;
    // File name of the temp music file used for playing.
	static public final String TempMusicFile		= "temp.ddm";
	// Record store for temporary user settings
	static public final String SettingsRecordStore	= "DidiomSettings";
	// The Java preferences store that contains miscellaneous items to persist across application sessions
	static public final String MiscRecordStore	= "MiscRecords";

	static public final String UverseAppName	= "SnapMusic-UVerse";
	static public final int UVersePort		= 8618;

	// Default file type for samples stored on the server
	static public final String DefaultFileType		= "wma";
	static public final String PressUserName		= "pressuser";
	static public final String PressUserPwd			= "PRESS_USER_PASSWORD";
	
	// true if music sharing features are to be supported
	static public final boolean SupportShare		= false;
	static public final int PAGELOADSIZE			= 100;
	static public final int MAXLOADSIZE			= 100000;
	
	// Define screen size and resolution
	static public final int ScreenWidth = 480;
	static public final int ScreenHeight = 320;
	static public final double WidthRatio	= 1.0;
	static public final double HeightRatio	= 1.0;
	
	static public final int NotificationId = 16888;
	
	static public final int LITEDEFAULTTRACKLIMIT =5;
	
}
