/*
 * The app's root menu screen. On creation it records screen measurements in SharedResources and
 * reads the subscription provider from manifest meta-data. It then starts InitialWebTask to sign
 * in and starts AudioPlayerService; builds whose version contains "lite" also start LiteWebTask to
 * fetch a track limit. Tapping a menu row opens PurchaseActivity if there is no subscription, or
 * builds a RepositoryActivity intent. If nobody is signed in yet, the tap reruns InitialWebTask
 * with menuTask set, and after() then opens the stored menuIntent instead of the instruction view.
 */
package com.brivitix.android.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivitix.android.SharedResources;
import com.brivitix.android.player.AudioPlayerService;
import com.brivitix.android.settings.DidiomSettings;
import com.brivitix.android.settings.ISettingAccessHelper;
import com.brivitix.android.ui.util.ActivityTransitionHelper;
import com.brivitix.android.ui.util.RepositoryCommandType;
import com.brivitix.android.ui.util.TaskResult;
import com.brivitix.constants.Values;
import com.brivitix.network.billing.SubscriptionProvider;
import com.brivitix.network.encrypt.lib.MD5;
import com.brivitix.network.vo.AccountInfo;
import com.brivitix.network.vo.PVXAnalyticsEvent;
import com.brivitix.network.webutils.DidiomWebServiceException;
import com.brivitix.network.webutils.WebService;
import com.brivitix.utils.UtilTools;
import com.github.droidfu.concurrent.BetterAsyncTask;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;

import org.openide.util.Lookup;

public class RootView extends BaseActivity {

	/**
	 * Row labels, in the same order as the positions 0 to 5 that clickedListener maps to
	 * repository commands; reordering one without the other opens the wrong list.
	 */
	private static String lvMenu_arr[] = { "Songs", "Albums", "Artists",
			"Podcasts", "Audiobooks", "Playlists" };
	private Button settingButton;
	private Button nowPlayingButton;
	/**
	 * True only once a menu tap has had to start a sign-in; after() then opens menuIntent and
	 * skips the instruction view.
	 */
	private boolean menuTask;
	/**
	 * Built on a menu tap and kept so that after() can start it once the background sign-in
	 * succeeds.
	 */
	private Intent menuIntent;
	private ListView lvMenu;

	/**
	 * Resolved once per activity instance from the global Lookup; every settings read and
	 * recordSetting call in this class goes through it.
	 */
	private final ISettingAccessHelper settingHelper = Lookup.getDefault()
			.lookup(ISettingAccessHelper.class);

	private static String TAG = "RootView";
	
	/**
	 * Handles focus selection, such as key navigation, by giving the selected row the gray
	 * background and returning the previous one to red. Its lastRow is separate from the one in
	 * clickedListener.
	 */
	AdapterView.OnItemSelectedListener selectedListener = new AdapterView.OnItemSelectedListener() {
		View lastRow = null;

		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {

			if (lastRow != null) {
				// Every row carries a SelectorWrapper tag set in SelectorAdapter.getView, so this
				// cast holds for rows from this list.
				SelectorWrapper wrapper = (SelectorWrapper) lastRow.getTag();
				wrapper.getLayout().setBackgroundResource(
						R.drawable.menu_red_bg);
			}

			SelectorWrapper wrapper = (SelectorWrapper) view.getTag();
			wrapper.getLayout()
					.setBackgroundResource(R.drawable.menu_gray_bg);
			lastRow = view;

		}

		// Selection lost: restores the last highlighted row to red and forgets it, so the next
		// selection has nothing stale to reset.
		public void onNothingSelected(AdapterView<?> parent) {
			if (lastRow != null) {
				SelectorWrapper wrapper = (SelectorWrapper) lastRow.getTag();
				wrapper.getLayout().setBackgroundResource(
						R.drawable.menu_red_bg);
				lastRow = null;
			}
		}
	};

	/**
	 * Handles taps: highlights the row, then routes to purchase, straight to the repository, or to
	 * a sign-in first.
	 */
	AdapterView.OnItemClickListener clickedListener = new AdapterView.OnItemClickListener() {
		View lastRow = null;

		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {

			// The status bar height is measured on the first tap, when the window is laid out, as
			// the top of the visible display frame, and only while no positive value is stored
			// yet.
			if (SharedResources.getInstance().getScreenMeasures().getStatusBarHeight() <= 0) {
				Rect rectgle = new Rect();
				Window window = RootView.this.getWindow();
				window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
				SharedResources.getInstance().getScreenMeasures().setStatusBarHeight(rectgle.top);
			}

			if (lastRow != null) {
				SelectorWrapper wrapper = (SelectorWrapper) lastRow.getTag();
				wrapper.getLayout().setBackgroundResource(
						R.drawable.menu_red_bg);
			}

			SelectorWrapper wrapper = (SelectorWrapper) view.getTag();
			wrapper.getLayout()
					.setBackgroundResource(R.drawable.menu_gray_bg);
			lastRow = view;

			// Without a subscription the tap only opens PurchaseActivity, and menuIntent keeps its
			// value from any earlier tap.
			if (!UtilTools.checkForSubscription()) {
				Intent intent = new Intent(RootView.this, PurchaseActivity.class);
				RootView.this.startActivity(intent);
			} else {
				menuIntent = new Intent(RootView.this, RepositoryActivity.class);

				// A position outside 0 to 5 leaves the intent without a repository command.
				switch (position) {
				case 0:
					menuIntent.putExtra("repository_command_key",
							RepositoryCommandType.InitSong.toString());
					break;
				case 1:
					menuIntent.putExtra("repository_command_key",
							RepositoryCommandType.InitAlbum.toString());
					break;
				case 2:
					menuIntent.putExtra("repository_command_key",
							RepositoryCommandType.InitArtist.toString());
					break;
				case 3:
					menuIntent.putExtra("repository_command_key",
							RepositoryCommandType.InitPodcast.toString());
					break;
				case 4:
					menuIntent.putExtra("repository_command_key",
							RepositoryCommandType.InitAudiobook.toString());
					break;
				case 5:
					menuIntent.putExtra("repository_command_key",
							RepositoryCommandType.InitPlaylists.toString());
					break;
				}

				AccountInfo accountInfo = SharedResources.getInstance()
						.getAccountInfo();
				// An account ID of 0 or more counts as signed in. Otherwise a non-demo build signs
				// in first, and a demo build without an account does nothing.
				if (accountInfo != null && accountInfo.getAccountID() >= 0)
					startActivity(menuIntent);
				else if (SubscriptionProvider.DEMO != SharedResources.getInstance()
						.getSubscriptionProvider()) {

					// Set before execute so that after() on the UI thread sees it and opens
					// menuIntent.
					menuTask = true;
					new InitialWebTask(RootView.this).execute();
				}
			}
		}
	};
	/**
	 * The order matters: the provider must be stored before InitialWebTask starts, because its
	 * background work reads it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.main);

		getIntent().getExtras();

		// Set bShowPurchaseView false
		SharedResources.getInstance().setShouldShowPurchaseView(false);

		// get screen height
		Display display = this.getWindowManager().getDefaultDisplay();
		SharedResources.getInstance().getScreenMeasures().setScreenHeight(display.getHeight());
		// -1 marks that no shared account ID has been received yet.
		SharedResources.getInstance().setReceivedSharedAccountId(-1);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		SharedResources.getInstance().getScreenMeasures().setDeviceDensity(metrics.density);

		lvMenu = (ListView) findViewById(R.id.ListViewMenu);
		lvMenu.setAdapter(new SelectorAdapter(this));
		lvMenu.setOnItemSelectedListener(selectedListener);
		lvMenu.setOnItemClickListener(clickedListener);

		RelativeLayout rootlogo = (RelativeLayout) findViewById(R.id.mainlogo);
		if (null != rootlogo) {
			RelativeLayout.LayoutParams lp;

			lp = (RelativeLayout.LayoutParams) rootlogo.getLayoutParams();
			// Centres the logo vertically on large screens using integer arithmetic. For example,
			// height 1280 and width 800 on a large screen give 120*800/480 = 200, then
			// (1280-366-55-200)/2 = 329. Other screen types keep the margin from the layout.
			if (screenType == BaseActivity.ScreenType.LargeScreen)
				lp.topMargin = (screenHeight - 366
						- 55 - 120 * screenWidth / 480) / 2;
			else if (screenType == BaseActivity.ScreenType.XLargeScreen)
				lp.topMargin = (screenHeight - 426
						- 55 - 120 * screenWidth / 480) / 2;

		}

		menuTask = false;

		settingButton = (Button) this.findViewById(R.id.btnSetting);
		settingButton.setTypeface(mainBoldFont);
		settingButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showSettingView();
			}
		});

		nowPlayingButton = (Button) this.findViewById(R.id.btnNowPlay);
		nowPlayingButton.setTypeface(mainBoldFont);
		nowPlayingButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showPlayerView();
			}
		});

		// Falls back to the android provider when the meta-data can't be matched.
		SharedResources.getInstance().setSubscriptionProvider(readBillingTypeFromManifestMetaData());
		
		new InitialWebTask(this).execute();

		Intent serviceIntent = new Intent(this, AudioPlayerService.class);
		startService(serviceIntent);

		SharedResources.getInstance().setNoPictureBitmap(BitmapFactory.decodeResource(getResources(),
				R.drawable.nopicture));
		
		
		// Lite builds start with a limit of 5 tracks, which LiteWebTask replaces only if the
		// server returns a positive count.
		if (Values.Version.contains("lite")) {
			SharedResources.getInstance().setMaxLiteTrackNum(5);
			new LiteWebTask(this).execute(); 
		}

	}
	
	/**
	 * Reads the hashed provider name from the application meta-data. A missing package, missing
	 * meta-data (metaData null throws NullPointerException) or a hash that matches no provider all
	 * end in the android default, so this never returns null.
	 */
	private SubscriptionProvider readBillingTypeFromManifestMetaData() {
		SubscriptionProvider ret = null;
		ApplicationInfo ai;
		try {
			ai = getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
			String providerStr = ai.metaData.getString("com.brivitix.bpr");
			ret = getProviderFromHashValue(providerStr);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
		} catch (NullPointerException e) {
			Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
		}
		if (ret == null) {
			ret = SubscriptionProvider.android;
		}
		
		return ret;
		
	}
	
	// the manifest stores the provider as an MD5 hex hash of its name
	private SubscriptionProvider getProviderFromHashValue(String hashValue) {
		// Hashes each enum constant's name in declaration order and compares the hex form with the
		// stored value; the first match wins. A null hashValue never matches, so the method
		// returns null, which the caller replaces.
		SubscriptionProvider ret = null;
		MD5 md5 = new MD5();
	
		for (SubscriptionProvider provider : SubscriptionProvider.values()) {
			try {
				md5.Update (provider.toString(), null);
			} catch (UnsupportedEncodingException e) {
			}
			String hashedProvider = UtilTools.getHex (md5.Final());
			if (hashedProvider.equals(hashValue)) {
				ret = provider;
				break;
			}
		}
		
		return ret;
	}
	

	/**
	 * Shows the instructions at most once per process, and never for the press user or when the
	 * setting is off.
	 */
	private void showInstructionView() {

		// if current login is for a press user, don't show instructions view
		if ("pressuser".equalsIgnoreCase(SharedResources.getInstance().getAccountInfo()
				.getAccountName())) {
			return;
		}

		DidiomSettings settings = settingHelper.getSettings();
		if (settings.isShowInstructionView() == false) {
			return;
		}

		if (SharedResources.getInstance().isDidShowInstructionView() == true) {
			return;
		} else {
			// The flag is set before the activity starts, so a repeated call during the transition
			// can't open a second copy.
			SharedResources.getInstance().setDidShowInstructionView(true);
		}

		Intent intent = new Intent(RootView.this, InstructionView.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivityForResult(intent, 0);

		// Zero enter and exit animations on API levels above DONUT, matching
		// FLAG_ACTIVITY_NO_ANIMATION for the start itself.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) {
			ActivityTransitionHelper.transitActivity(this, 0, 0);
		}
	}

	private void showSettingView() {
		Intent intent = new Intent(this, SettingView.class);
		startActivity(intent);
	}

	private void showPlayerView() {
		Intent intent = new Intent(this, PlayerView.class);
		// SINGLE_TOP reuses an existing PlayerView at the top of the stack rather than stacking
		// another one; the extra asks it to show the now-playing item.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("repository_command_key",
				RepositoryCommandType.ShowNowPlaying.toString());
		startActivity(intent);

	}

	private void showSignInView() {
		Intent intent = new Intent(this, SignInView.class);
		// Tells SignInView that it was opened from this screen.
		intent.putExtra("FromRootView", "Y");
		startActivity(intent);
	}

	/**
	 * Recycles row views and keeps a SelectorWrapper in each row's tag. The font is set only when
	 * a row is inflated, because a reused view keeps it.
	 */
	class SelectorAdapter extends ArrayAdapter<String> {
		SelectorAdapter(Context ctxt) {
			super(ctxt, R.layout.menu_item, lvMenu_arr);

		}

		public View getView(int position, View convertView, ViewGroup parent) {
			SelectorWrapper wrapper;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.menu_item,
						parent, false);

				wrapper = new SelectorWrapper(convertView);
				wrapper.getLabel().setTypeface(mainBoldFont);
				convertView.setTag(wrapper);
			} else {

				wrapper = (SelectorWrapper) convertView.getTag();
			}

			// Set on every call because a recycled view may still show another position's label.
			wrapper.getLabel().setText(lvMenu_arr[position]);
			return convertView;
		}
	}

	/**
	 * Caches the row's child views on first access so that scrolling doesn't repeat findViewById.
	 */
	private class SelectorWrapper {

		// we will use and re-use this view inside the ListView
		View row = null;
		TextView label = null;
		LinearLayout layout = null;

		SelectorWrapper(View row) {
			this.row = row;
		}

		TextView getLabel() {
			if (label == null) {
				label = (TextView) row.findViewById(R.id.menu_item);
			}

			return label;
		}

		LinearLayout getLayout() {
			if (layout == null) {
				layout = (LinearLayout) row.findViewById(R.id.menu_layout);
			}

			return layout;
		}

	}

	/**
	 * Background sign-in. The result from doCheckedInBackground drives after(): code -100 means an
	 * expired demo, any other failure leads to the sign-in screen, and success leads to the menu
	 * target or the instructions.
	 */
	protected class InitialWebTask extends
			BetterAsyncTask<Void, Integer, TaskResult> {
		public InitialWebTask(Context context) {
			super(context);
		}

		@Override
		protected TaskResult doCheckedInBackground(Context context,
				Void... params) {
			TaskResult ret = new TaskResult();

			final DidiomSettings appSettings = settingHelper.getSettings();
			// On first run, analytics events go out on their own thread so a slow server doesn't
			// delay sign-in. The run counters are then reset and persisted, so the branch runs
			// only once.
			if (appSettings.isFirstTimeRun()) {
				Thread t = new Thread() {
					public void run() {
						try {
							WebService.logEventToServer(SharedResources
									.getInstance().getDeviceID(), "download");

							WebService.logPVXAnalyticsEventToServer(
									PVXAnalyticsEvent.first_launch,
									SharedResources.getInstance()
											.getAccountInfo(), true, SharedResources
											.getInstance()
											.getSubscriptionProvider().toString());
						} catch (DidiomWebServiceException e) {
						}
					}
				};
				t.start();

				appSettings.setFirstTimeRun(false);
				appSettings.setFirstTimeCounterDate(new Date());
				appSettings.setLastResetDate(new Date());
				appSettings.setCounter(0L);
				settingHelper.recordSetting();
			}

			AccountInfo accountInfo = SharedResources.getInstance().getAccountInfo();

			// if we are running a Demo Version, we don't do the regular login
			if (SubscriptionProvider.DEMO == SharedResources.getInstance()
					.getSubscriptionProvider()) {
				// Demo builds fill the shared account with fixed credentials and mark it logged
				// in; the shared accountInfo must already exist here.
				accountInfo.setAccountName("pressuser");
				accountInfo.setPassword("DEMO_PASSWORD_PLACEHOLDER");
				accountInfo.setAccountID(1041);
				accountInfo.setLogInStatus(1);
				appSettings.setAccountName("pressuser");
				appSettings.setPassword("DEMO_PASSWORD_PLACEHOLDER");
				settingHelper.recordSetting();

				Date storedFirstRunDate = appSettings.getFirstTimeRunDate();
				if (storedFirstRunDate == null) {
					storedFirstRunDate = new Date();
					appSettings.setFirstTimeRunDate();
					settingHelper.recordSetting();
				}
				// Expiry check. If the first run was 10 days ago, date31Ago is 21 days before it,
				// before() is true and the demo stays active. If it was 40 days ago, date31Ago is
				// 9 days after it, so the account ID becomes -1 and code -100 reaches after().
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.DATE, -31);
				Date date31Ago = cal.getTime();

				// the demo account expires 31 days after the first run
				if (date31Ago.before(storedFirstRunDate)) {
					accountInfo.setSubscriptionStatus(1);
					ret.setSuccessful(true);
				} else {
					accountInfo.setSubscriptionStatus(0);
					accountInfo.setAccountID(-1);
					ret.setSuccessful(false);
					ret.setCode(-100);
				}
				SharedResources.getInstance().setAccountInfo(accountInfo);
			} else {
				String deviceUUID = SharedResources.getInstance().getDeviceID();

				try {

					// Non-demo path: an already signed-in account succeeds at once; stored name
					// and password trigger a server sign-in; anything else fails, and after() then
					// opens SignInView.
					if (accountInfo != null && accountInfo.getAccountID() >= 0)// signed
																				// in
																				// already
						ret.setSuccessful(true);
					else if (UtilTools.isNotBlank(appSettings.getPassword())
							&& UtilTools.isNotBlank(appSettings
									.getAccountName())) {
						// sign in now
						final AccountInfo signInResult = WebService
								.subscriptionSignIn(
										appSettings.getAccountName(),
										appSettings.getPassword(), deviceUUID);
						
						// Both a non-negative ID and logInStatus 1 are needed. The result is
						// shared before the profile fetch, and the name and email are copied into
						// that same shared object. If retrieveAccountInfo throws, the catch below
						// marks the task failed even though the account is already stored.
						if (signInResult.getAccountID() >= 0
								&& signInResult.getLogInStatus() == 1) {
							SharedResources.getInstance().setAccountInfo(
									signInResult);
							ret.setSuccessful(true);
							
							final AccountInfo account = WebService
								.retrieveAccountInfo(
										signInResult.getAccountName(),
										signInResult.getPassword(), signInResult.getAccountID());
							
							if (account != null) {
								signInResult.setFirstName(account.getFirstName());
								signInResult.setLastName(account.getLastName());
								signInResult.setEmail(account.getEmail());
							}


							Thread t = new Thread() {
								public void run() {
									try {
										WebService
												.logPVXAnalyticsEventToServer(
														PVXAnalyticsEvent.sign_in,
														signInResult, true);
									} catch (DidiomWebServiceException e) {
									}
								}
							};
							t.start();
						} else {
							// A failed sign-in is logged with an account that carries only the
							// name. The stored credentials are then cleared so that the next
							// launch doesn't retry them and goes to SignInView.
							final AccountInfo tempAccount = new AccountInfo();

							tempAccount.setAccountName(appSettings
									.getAccountName());
							Thread t = new Thread() {
								public void run() {
									try {
										WebService
												.logPVXAnalyticsEventToServer(
														PVXAnalyticsEvent.sign_in,
														tempAccount, false);
									} catch (DidiomWebServiceException e) {
									}
								}
							};
							t.start();

							appSettings.setAccountName("");
							appSettings.setPassword("");
							settingHelper.recordSetting();

							ret.setSuccessful(false);
						}

					} else {
						ret.setSuccessful(false);
					}

				} catch (Exception e) {
					// Any exception from the server calls becomes an unsuccessful result with the
					// message attached, which sends after() to SignInView.
					Log.e("InitialWebTask.signin",
							(e.getLocalizedMessage() == null) ? "" : e
									.getLocalizedMessage());
					ret.setSuccessful(false);
					ret.setErrorMsg(e.getMessage());
				}
			}

			return ret;
		}

		@Override
		protected void before(Context context) {
			Log.d("AsyncTask", "onPreExecute()");

		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			Log.d("AsyncTask", "onProgressUpdate(): " + values[0]);

		}

		@Override
		protected void onCancelled() {
			Log.d("AsyncTask", "onCancelled()");
		}

		@Override
		protected void after(Context context, TaskResult result) {
			Log.d("AsyncTask", "onPostExecute(): " + result);

			if (!result.isSuccessful()) {
				if (result.getCode() == -100) {
					RootView.this
							.showErrorMessage("Your Demo account has expired.");
				} else {
					RootView.this.showSignInView();
				}
			} else {
				// menuIntent is null if no menu tap has happened yet, so a sign-in started from
				// onCreate only reaches showInstructionView.
				if (menuTask && menuIntent != null) {
					startActivity(menuIntent);
				}

				if (!menuTask)
					showInstructionView();
			}

		}

		@Override
		protected void handleError(Context context, Exception ex) {
			Log.e("InitialWebTask.signin", (ex.getLocalizedMessage() == null) ? ""
					: ex.getLocalizedMessage());

			RootView.this.showSignInView();
		}

	}

	/**
	 * Fetches the lite track limit from the server. A count of zero or less, or an error, keeps
	 * the current limit, and after() only logs the result.
	 */
	protected class LiteWebTask extends
		BetterAsyncTask<Void, Integer, TaskResult> {
	public LiteWebTask(Context context) {
		super(context);
	}
	
	
	@Override
	protected TaskResult doCheckedInBackground(Context context,
			Void... params) {
		TaskResult ret = new TaskResult();
		
		try {
			int count = WebService.getLiteTrackCount();
			// Only a positive count replaces the limit, so a zero reply can't lock a lite build
			// out of every track.
			if (count > 0) {
				SharedResources.getInstance().setMaxLiteTrackNum(count);
				ret.setSuccessful(true);
			}
		} catch (Exception e) {
			Log.e("InitialWebTask.signin", (e.getLocalizedMessage() == null) ? ""
					: e.getLocalizedMessage());
			ret.setSuccessful(false);
			ret.setErrorMsg(e.getMessage());
		}
		
		return ret;
	}

	@Override
	protected void before(Context context) {
		Log.d("AsyncTask", "onPreExecute()");

	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		Log.d("AsyncTask", "onProgressUpdate(): " + values[0]);

	}

	@Override
	protected void onCancelled() {
		Log.d("AsyncTask", "onCancelled()");
	}

	@Override
	protected void after(Context context, TaskResult result) {
		Log.d("AsyncTask", "onPostExecute(): " + result);

	}

	@Override
	protected void handleError(Context context, Exception ex) {
		Log.e("InitialWebTask.signin", (ex.getLocalizedMessage() == null) ? ""
				: ex.getLocalizedMessage());
	}

}


	@Override
	protected boolean isSkipSearchButton() {
		return true;
	}

	/**
	 * The home item is shown but disabled, because this screen is already the root.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.root_menu, menu);

        MenuItem item = menu.findItem (R.id.home);
        item.setVisible (true);
        item.setEnabled (false);        
        return true;
	}

}
