package com.brivitix.android;

import android.app.Application;
import android.content.Context;

import com.brivitix.android.io.AndroidMasterFileSystem;
import com.brivitix.android.io.IMasterFileSystem;
import com.brivitix.android.io.LazyLookup;
import com.brivitix.android.settings.ISettingAccessHelper;
import com.brivitix.android.settings.SettingAccessHelper;

import org.openide.util.Lookup;

/**
 * Fills the app's Lookup before any screen or service is built: the file systems, the settings
 * and this application as the Context.
 */
public class DidiomApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		LazyLookup lookup = (LazyLookup) Lookup.getDefault();
		lookup.register(Context.class, this);
		lookup.register(IMasterFileSystem.class, AndroidMasterFileSystem.class);
		lookup.register(ISettingAccessHelper.class, SettingAccessHelper.class);
	}
}
