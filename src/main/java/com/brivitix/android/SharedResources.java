/*
 * A single process-wide instance holds the mutable state that screens and services hand to each
 * other: the signed-in account, the current song and stream lists, the selected artist,
 * subscription data and a few flags. It also answers facts about the device. Getters and setters
 * only store and return references, without copying or synchronizing. The device methods look up
 * the Context from the default Lookup on every call, so they work only after the application has
 * registered itself as Context in its onCreate.
 */
package com.brivitix.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.brivitix.android.ui.BaseActivity;
import com.brivitix.android.ui.R;
import com.brivitix.android.ui.util.ScreenMeasures;
import com.brivitix.network.billing.SubscriptionProvider;
import com.brivitix.network.vo.AccountInfo;
import com.brivitix.network.vo.PlayAddress;
import com.brivitix.network.vo.StreamListItem;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.openide.util.Lookup;

/**
 * State shared by the app's screens and services, and the facts of the device it runs on.
 */
public class SharedResources {
	/**
	 * Created eagerly when the class loads; the private constructor keeps it the only instance.
	 */
	private static final SharedResources instance = new SharedResources();

	/**
	 * Starts as a fresh AccountInfo, whose account ID is -1, so getAccountInfo returns a
	 * signed-out account rather than null until a sign-in replaces it.
	 */
	private AccountInfo accountInfo = new AccountInfo();
	private BaseActivity currentActivityContext;
	private List<PlayAddress> currentSongListItems;
	private List<StreamListItem> currentStreamListItems;
	private String currentSelectedArtist;
	private List<PlayAddress> sharedSongListItems;
	private Bundle searchBundle;
	/**
	 * Final and never replaced: callers change screen height and density on this one object in
	 * place.
	 */
	private final ScreenMeasures screenMeasures = new ScreenMeasures();
	private Bitmap noPictureBitmap;
	private Map<String, String> subscriptionPlanMap;
	private SubscriptionProvider subscriptionProvider;
	private boolean didShowInstructionView;
	private long lastRefreshTimestamp;
	private int receivedSharedAccountId;
	private int maxLiteTrackNum;
	private boolean shouldShowPurchaseView;

	private SharedResources() {
	}

	public static SharedResources getInstance() {
		return instance;
	}

	/**
	 * Resolved on each call rather than cached, so it always returns whatever Context the Lookup
	 * currently holds.
	 */
	private Context getContext() {
		return Lookup.getDefault().lookup(Context.class);
	}

	public AccountInfo getAccountInfo() {
		return accountInfo;
	}

	public void setAccountInfo(AccountInfo accountInfo) {
		this.accountInfo = accountInfo;
	}

	public BaseActivity getCurrentActivityContext() {
		return currentActivityContext;
	}

	public void setCurrentActivityContext(BaseActivity currentActivityContext) {
		this.currentActivityContext = currentActivityContext;
	}

	public List<PlayAddress> getCurrentSongListItems() {
		return currentSongListItems;
	}

	public void setCurrentSongListItems(List<PlayAddress> currentSongListItems) {
		this.currentSongListItems = currentSongListItems;
	}

	public List<StreamListItem> getCurrentStreamListItems() {
		return currentStreamListItems;
	}

	public void setCurrentStreamListItems(List<StreamListItem> currentStreamListItems) {
		this.currentStreamListItems = currentStreamListItems;
	}

	public String getCurrentSelectedArtist() {
		return currentSelectedArtist;
	}

	public void setCurrentSelectedArtist(String currentSelectedArtist) {
		this.currentSelectedArtist = currentSelectedArtist;
	}

	public List<PlayAddress> getSharedSongListItems() {
		return sharedSongListItems;
	}

	public void setSharedSongListItems(List<PlayAddress> sharedSongListItems) {
		this.sharedSongListItems = sharedSongListItems;
	}

	public Bundle getSearchBundle() {
		return searchBundle;
	}

	public void setSearchBundle(Bundle searchBundle) {
		this.searchBundle = searchBundle;
	}

	public ScreenMeasures getScreenMeasures() {
		return screenMeasures;
	}

	public Bitmap getNoPictureBitmap() {
		return noPictureBitmap;
	}

	public void setNoPictureBitmap(Bitmap noPictureBitmap) {
		this.noPictureBitmap = noPictureBitmap;
	}

	public Map<String, String> getSubscriptionPlanMap() {
		return subscriptionPlanMap;
	}

	public void setSubscriptionPlanMap(Map<String, String> subscriptionPlanMap) {
		this.subscriptionPlanMap = subscriptionPlanMap;
	}

	public SubscriptionProvider getSubscriptionProvider() {
		return subscriptionProvider;
	}

	public void setSubscriptionProvider(SubscriptionProvider subscriptionProvider) {
		this.subscriptionProvider = subscriptionProvider;
	}

	public boolean isDidShowInstructionView() {
		return didShowInstructionView;
	}

	public void setDidShowInstructionView(boolean didShowInstructionView) {
		this.didShowInstructionView = didShowInstructionView;
	}

	public long getLastRefreshTimestamp() {
		return lastRefreshTimestamp;
	}

	public void setLastRefreshTimestamp(long lastRefreshTimestamp) {
		this.lastRefreshTimestamp = lastRefreshTimestamp;
	}

	public int getReceivedSharedAccountId() {
		return receivedSharedAccountId;
	}

	public void setReceivedSharedAccountId(int receivedSharedAccountId) {
		this.receivedSharedAccountId = receivedSharedAccountId;
	}

	public void setMaxLiteTrackNum(int maxLiteTrackNum) {
		this.maxLiteTrackNum = maxLiteTrackNum;
	}

	public void setShouldShowPurchaseView(boolean shouldShowPurchaseView) {
		this.shouldShowPurchaseView = shouldShowPurchaseView;
	}

	/**
	 * The Settings.Secure ANDROID_ID string, read through the looked-up Context's content
	 * resolver.
	 */
	public String getDeviceID() {
		return Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public String getDeviceModel() {
		return Build.MODEL;
	}

	public String getDeviceLanguage() {
		return Locale.getDefault().getLanguage();
	}

	/**
	 * Fetches the TelephonyManager each call; the country comes from the network currently
	 * registered, not from the SIM.
	 */
	public String getDeviceNetworkCountry() {
		return ((TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE)).getNetworkCountryIso();
	}

	public String getPhoneCarrier() {
		return ((TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
	}

	/**
	 * The Wi-Fi address arrives as one int with the first octet in its lowest byte.
	 */
	public String getIpAddress() {
		int ip = ((WifiManager) getContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getIpAddress();
		return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
	}

	/**
	 * Read from the string resources of the looked-up Context.
	 */
	public String getLoggingAppVersion() {
		return getContext().getString(R.string.pvx_logging_version);
	}
}
