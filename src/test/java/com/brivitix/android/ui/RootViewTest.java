/*
 * Opens RootView from different stored states and checks which screen it starts and which account
 * SharedResources holds: good stored credentials, none, credentials the server rejects, and a demo
 * build marked in the package metadata. It also drives the main menu and the top buttons, the
 * instructions screen, and the settings screen, which saves on back and signs out. waitForStarted
 * and waitForTask wait for RootView's background sign-in to finish before anything is checked, and
 * assertStarted compares the class named by a started intent.
 */
package com.brivitix.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.RadioButton;

import com.brivitix.AppTestCase;
import com.brivitix.android.SharedResources;
import com.brivitix.android.settings.DidiomSettings;
import com.brivitix.android.settings.ISettingAccessHelper;
import com.brivitix.network.encrypt.lib.MD5;
import com.brivitix.utils.UtilTools;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.openide.util.Lookup;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/**
 * The main menu, the instructions and the settings, as RootView opens them.
 */
public class RootViewTest extends AppTestCase {

	@Test
	public void storedCredentialsSignInAndShowTheInstructionsOnce() throws Exception {
		StandInServer.addAccount("annlee1", "secret1", "Ann", "Lee", "ann@mail.example");
		storeCredentials("annlee1", "secret1");
		RootView root = open(RootView.class, new Intent());
		// The first good start opens the instructions and loads the account's id and last name.
		assertStarted(InstructionView.class, waitForStarted(root));
		assertEquals(Integer.parseInt(StandInServer.account("annlee1").get("id")),
				SharedResources.getInstance().getAccountInfo().getAccountID());
		assertEquals("Lee", SharedResources.getInstance().getAccountInfo().getLastName());

		RootView again = open(RootView.class, new Intent());
		// Waiting for the progress dialog to close ensures the sign-in task has ended. Only then
		// does "nothing started" show that the instructions appear once.
		waitForTask();
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void withoutValidCredentialsItOpensSignIn() throws Exception {
		assertStarted(SignInView.class, waitForStarted(open(RootView.class, new Intent())));

		// credentials the server no longer takes are forgotten
		storeCredentials("gone01", "secret1");
		// An account the server does not have leads to SignInView, and its stored name is cleared.
		assertStarted(SignInView.class, waitForStarted(open(RootView.class, new Intent())));
		assertEquals("", settings().getAccountName());
	}

	@Test
	public void menuOpensPurchaseOrTheListAndTheTopButtonsTheirScreens() throws Exception {
		signedIn("plain01", false);
		RootView root = open(RootView.class, new Intent());
		waitForStarted(root);
		ListView menu = (ListView) root.findViewById(R.id.ListViewMenu);
		// getNextStartedActivity takes each start once, so every check sees only the latest one.
		// The same menu position starts PurchaseActivity for the first account and the artist list
		// for the second.
		shadowOf(menu).performItemClick(2);
		assertStarted(PurchaseActivity.class, shadowOf(root).getNextStartedActivity());

		signedIn("paid01", true);
		shadowOf(menu).performItemClick(2);
		Intent list = shadowOf(root).getNextStartedActivity();
		assertStarted(RepositoryActivity.class, list);
		assertEquals("InitArtist", list.getStringExtra("repository_command_key"));

		root.findViewById(R.id.btnSetting).performClick();
		assertStarted(SettingView.class, shadowOf(root).getNextStartedActivity());
		root.findViewById(R.id.btnNowPlay).performClick();
		Intent player = shadowOf(root).getNextStartedActivity();
		assertStarted(PlayerView.class, player);
		assertEquals("ShowNowPlaying", player.getStringExtra("repository_command_key"));
	}

	@Test
	public void demoExpiresAfterItsMonth() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		MD5 md5 = new MD5();
		md5.Update("DEMO", null);
		Bundle metaData = new Bundle();
		metaData.putString("com.brivitix.bpr", UtilTools.getHex(md5.Final()));
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData = metaData;
		// a new demo runs, and its first run is stamped
		open(RootView.class, new Intent());
		waitForTask();
		assertEquals(1, SharedResources.getInstance().getAccountInfo().getSubscriptionStatus());

		ISettingAccessHelper helper = Lookup.getDefault().lookup(ISettingAccessHelper.class);
		DidiomSettings settings = helper.getSettings();
		// The stored date is changed in place and then recorded. 40L * 24 * 3600 * 1000 =
		// 3,456,000,000 ms, which is past int range, so the long literal keeps the product from
		// overflowing. Forty days is past the demo's month, so the next opening shows the expired
		// dialog and clears the account id to -1.
		settings.getFirstTimeRunDate().setTime(System.currentTimeMillis() - 40L * 24 * 3600 * 1000);
		helper.recordSetting();
		open(RootView.class, new Intent());
		waitForDialog("Your Demo account has expired.");
		assertEquals(-1, SharedResources.getInstance().getAccountInfo().getAccountID());
	}

	@Test
	public void imReadyClosesTheInstructions() {
		InstructionView instructions = open(InstructionView.class, new Intent());
		instructions.findViewById(R.id.btnImReady).performClick();
		assertTrue(instructions.isFinishing());
	}

	@Test
	public void settingsAreSavedOnBackAndSignOutOpensSignIn() throws Exception {
		signedIn("annlee1", false);
		SettingView view = open(SettingView.class, new Intent());
		((RadioButton) view.findViewById(R.id.rate_128kbps)).setChecked(true);
		((RadioButton) view.findViewById(R.id.instruction_off)).setChecked(true);
		// The back key saves the checked radio buttons, 128 kbps and instructions off. Reopening
		// the screen shows them checked again from settings.
		view.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(128, settings().getStreamBitrate());
		assertFalse(settings().isShowInstructionView());

		view = open(SettingView.class, new Intent());
		assertTrue(((RadioButton) view.findViewById(R.id.rate_128kbps)).isChecked());
		assertTrue(((RadioButton) view.findViewById(R.id.instruction_off)).isChecked());
		// Sign-out resets the account id to -1, starts SignInView and finishes the settings
		// screen.
		view.findViewById(R.id.btnSignout).performClick();
		assertEquals(-1, SharedResources.getInstance().getAccountInfo().getAccountID());
		assertStarted(SignInView.class, shadowOf(view).getNextStartedActivity());
		assertTrue(view.isFinishing());
	}

	private static void assertStarted(Class<? extends Activity> screen, Intent intent) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
	}

	/** Waits until the background task's progress dialog is gone. */
	private static void waitForTask() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// A null latest dialog means none was ever shown, and both that and a hidden
				// dialog count as the task being done.
				Dialog dialog = ShadowDialog.getLatestDialog();
				return dialog == null || !dialog.isShowing();
			}
		});
	}
}
