package com.brivitix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.widget.ListView;

import com.brivitix.android.SharedResources;
import com.brivitix.android.io.IMasterFileSystem;
import com.brivitix.android.settings.DidiomSettings;
import com.brivitix.android.settings.ISettingAccessHelper;
import com.brivitix.android.ui.R;
import com.brivitix.network.vo.AccountInfo;
import com.brivitix.network.webutils.WebService;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.openide.util.Lookup;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.StandInServer;

/**
 * Runs each test against the server stand-in, freshly reset, with the app's shared state as a new
 * process would have it after RootView's start. Robolectric keeps static fields across the tests of a sandbox, so what the
 * app holds in them (the signed-in account, the settings file) is put back here.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	@Before
	public void startFresh() throws Exception {
		StandInServer.start();
		StandInServer.reset();
		SharedResources shared = SharedResources.getInstance();
		shared.setAccountInfo(new AccountInfo());
		shared.setDidShowInstructionView(false);
		shared.setSubscriptionPlanMap(null);
		shared.setCurrentActivityContext(null);
		shared.setSubscriptionProvider(null);
		// what RootView measures and loads at the start, which the lists rely on
		DisplayMetrics metrics = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
		shared.getScreenMeasures().setScreenHeight(metrics.heightPixels);
		shared.getScreenMeasures().setDeviceDensity(metrics.density);
		shared.setNoPictureBitmap(BitmapFactory.decodeResource(
				RuntimeEnvironment.getApplication().getResources(), R.drawable.nopicture));
		WebService.streamMetaURL = null;
		WebService.sharedStreamMetaUrl = null;
		Lookup.getDefault().lookup(IMasterFileSystem.class).getInternalFileSystem()
				.deleteFile("DidiomSettings");
	}

	protected static DidiomSettings settings() {
		return Lookup.getDefault().lookup(ISettingAccessHelper.class).getSettings();
	}

	/** Stores credentials as a past sign-in would have, past the first run. */
	protected static void storeCredentials(String name, String password) {
		ISettingAccessHelper helper = Lookup.getDefault().lookup(ISettingAccessHelper.class);
		DidiomSettings settings = helper.getSettings();
		settings.setAccountName(name);
		settings.setPassword(password);
		settings.setFirstTimeRun(false);
		helper.recordSetting();
	}

	/**
	 * Creates an account at the stand-in and signs the app in with it, as RootView does. A
	 * subscribed account first gets a receipt saved by the test's own call, as a purchase would.
	 */
	protected static AccountInfo signedIn(String name, boolean subscribed) throws Exception {
		int id = StandInServer.addAccount(name, "secret1", "Ann", "Lee", name + "@mail.example");
		if (subscribed) {
			WebService.sendSubscriptionInfo(name, "secret1", id, "device", "test-receipt", "android", 5);
		}
		AccountInfo account = WebService.subscriptionSignIn(name, "secret1", "device");
		SharedResources.getInstance().setAccountInfo(account);
		return account;
	}

	protected static <T extends Activity> T open(Class<T> screen, Intent intent) {
		intent.setClass(RuntimeEnvironment.getApplication(), screen);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The result list of a list screen. */
	protected static ListView list(Activity screen) {
		return (ListView) screen.findViewById(R.id.ListViewSearchResult);
	}

	/** Taps a row of a list screen as the user does. */
	protected static void tap(Activity screen, int position) {
		shadowOf(list(screen)).performItemClick(position);
	}

	/** Lets MediaPlayer play every source, as a track of a minute. */
	protected static void emulateMedia() {
		emulateMedia(0);
	}

	/** The same, with each track taking the given milliseconds to prepare. */
	protected static void emulateMedia(final int preparationDelay) {
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(60000, preparationDelay);
			}
		});
	}

	/** Creates and starts the service the app asked for last, which must be of the type. */
	protected static <T extends Service> ServiceController<T> startService(Class<T> type) {
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(type.getName(), start.getComponent().getClassName());
		return Robolectric.buildService(type, start).create().startCommand(0, 1);
	}

	/** Runs the main looper until the condition holds, while background tasks and servers work. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (Boolean.TRUE.equals(condition.call())) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out waiting");
	}

	/** Waits for a dialog showing the message and returns it. */
	protected static AlertDialog waitForDialog(final String message) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				return dialog != null && dialog.isShowing()
						&& String.valueOf(shadowOf(dialog).getMessage()).contains(message);
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Waits for the screen to start another activity and returns its intent. */
	protected static Intent waitForStarted(final Activity from) throws Exception {
		final Intent[] started = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				started[0] = shadowOf(from).getNextStartedActivity();
				return started[0] != null;
			}
		});
		return started[0];
	}
}
