/*
 * Drives the sign-in, sign-up and password-reminder screens through their fields and buttons,
 * checking each refusal dialog and then the state a good submit leaves behind. Accounts are seeded
 * into StandInServer before a screen opens, and its accounts and records are read back afterwards.
 * Fields keep their text from one submit to the next, so each later call only changes the fields
 * it names. A refused submit leaves the screen open with its dialog, which submit dismisses before
 * the next step.
 */
package com.brivitix.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.brivitix.AppTestCase;
import com.brivitix.android.SharedResources;
import com.brivitix.network.vo.AccountInfo;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

/**
 * Signing in, signing up and the password reminder, against the stand-in's accounts.
 */
public class AccountScreensTest extends AppTestCase {

	@Test
	public void signInChecksItsFieldsAndStoresTheAccount() throws Exception {
		// The id the server assigns is kept so it can be compared with the account the app loads
		// after sign-in.
		int id = StandInServer.addAccount("annlee1", "secret1", "Ann", "Lee", "ann@mail.test");
		final SignInView view = open(SignInView.class, new Intent());
		// The second call adds only the password, and the screen treats a single space as no
		// password at all; the third call changes only the password, and "wrong12" against the
		// stored "secret1" gives the mismatch message.
		submit(view, R.id.btnSignin, "Please enter your Snap Music ID.", R.id.signin_didiomid, "");
		submit(view, R.id.btnSignin, "Please enter your Password.", R.id.signin_didiomid, "annlee1",
				R.id.signin_password, " ");
		submit(view, R.id.btnSignin, "Your Snap Music ID and password do not match.",
				R.id.signin_password, "wrong12");
		// Three refused submits store no account name in settings.
		assertEquals("", settings().getAccountName());

		// the reminder service starts while the desktop is off
		StandInServer.setDesktopRunning(false);
		// A good submit closes the screen instead of showing a dialog, so the test polls
		// isFinishing rather than waiting for a dialog.
		fill(view, R.id.signin_password, "secret1");
		view.findViewById(R.id.btnSignin).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return view.isFinishing();
			}
		});
		// The signed-in account is read from the SharedResources singleton, not from the screen.
		AccountInfo account = SharedResources.getInstance().getAccountInfo();
		assertEquals(id, account.getAccountID());
		assertEquals("Ann Lee ann@mail.test",
				account.getFirstName() + " " + account.getLastName() + " " + account.getEmail());
		assertEquals("annlee1", settings().getAccountName());
		assertEquals("secret1", settings().getPassword());
		// getNextStartedService takes the oldest recorded start, so this checks the first service
		// the sign-in started.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(NotificationService.class.getName(), service.getComponent().getClassName());
	}

	@Test
	public void signUpChecksItsRulesAndCreatesTheAccount() throws Exception {
		StandInServer.addAccount("taken01", "secret1", "Ann", "Lee", "ann@mail.test");
		SignUpView view = open(SignUpView.class, new Intent());
		// Only part of a message is needed, as with "already in use". The first attempt fills
		// every field, and later calls change only the id, so "taken01" and "boray01" reuse the
		// rest.
		submit(view, R.id.btnSignup, "The Snap Music ID you entered is invalid.",
				R.id.signup_didiomid, "short", R.id.signup_password, "secret2",
				R.id.signup_retypepwd, "secret2", R.id.signup_firstname, "Bo",
				R.id.signup_lastname, "Ray", R.id.signup_email, "bo@mail.test");
		submit(view, R.id.btnSignup, "already in use", R.id.signup_didiomid, "taken01");

		submit(view, R.id.btnSignup, "Congratulations!", R.id.signup_didiomid, "boray01");
		// StandInServer.account gives the stored fields of an account by name, and null when there
		// is none.
		Map<String, String> created = StandInServer.account("boray01");
		assertEquals("secret2 Bo Ray bo@mail.test", created.get("password") + " "
				+ created.get("first") + " " + created.get("last") + " " + created.get("email"));
		AccountInfo account = SharedResources.getInstance().getAccountInfo();
		assertEquals(Integer.parseInt(created.get("id")), account.getAccountID());
		// A new account is signed in at once, with log-in status 1 and its credentials saved to
		// settings.
		assertEquals(1, account.getLogInStatus());
		assertEquals("boray01", settings().getAccountName());
		assertEquals("secret2", settings().getPassword());
	}

	/** Each rule of the sign-up form in its order, from a form that would otherwise pass. */
	@Test
	public void signUpFieldRules() throws Exception {
		SignUpView view = open(SignUpView.class, new Intent());
		// Each case is {field id, bad value, expected message}. "bo ray01" fails for its space and
		// the id of 34 characters fails too, while the base first name "Bo Jo" passes with a space
		// in it.
		Object[][] cases = {
				{ R.id.signup_didiomid, "bo ray01", "The Snap Music ID you entered is invalid." },
				{ R.id.signup_didiomid, "b234567890123456789012345678901234", "The Snap Music ID you entered is invalid." },
				{ R.id.signup_password, "sec 12", "The password you entered is invalid." },
				{ R.id.signup_retypepwd, "secret3", "The passwords you entered do not match." },
				{ R.id.signup_firstname, "B&o", "The first name you entered is invalid." },
				{ R.id.signup_lastname, "R[y", "The last name you entered is invalid." },
				{ R.id.signup_email, "bo@mail", "The email address you entered is invalid." } };
		// The form is refilled for each case because the case before left a bad value in its
		// field.
		for (Object[] c : cases) {
			fill(view, R.id.signup_didiomid, "boray01", R.id.signup_password, "secret2",
					R.id.signup_retypepwd, "secret2", R.id.signup_firstname, "Bo Jo",
					R.id.signup_lastname, "Ray", R.id.signup_email, "bo@mail.test");
			// The case's id and value go in as one extra pair, overriding that one field of the
			// valid form.
			submit(view, R.id.btnSignup, (String) c[2], c[0], c[1]);
		}
		// None of the refused submits created the account.
		assertNull(StandInServer.account("boray01"));
	}

	@Test
	public void passwordReminderChecksTheEmailAndSendsANewPassword() throws Exception {
		StandInServer.addAccount("annlee1", "secret1", "Ann", "Lee", "ann@mail.test");
		EmailPwdView view = open(EmailPwdView.class, new Intent());
		// A blank address, a malformed one and an unregistered one each get their own dialog, and
		// none of them records a reminder.
		submit(view, R.id.btnSendEmail, "Please enter your email address.", R.id.help_email, " ");
		submit(view, R.id.btnSendEmail, "The email address you entered is invalid.", R.id.help_email, "ann@mail");
		submit(view, R.id.btnSendEmail, "This email is not registered.", R.id.help_email, "bo@mail.test");
		assertTrue(StandInServer.records("reminder").isEmpty());

		fill(view, R.id.help_email, "ann@mail.test");
		view.findViewById(R.id.btnSendEmail).performClick();
		// Success shows a dialog that must be closed with its neutral button. Idling the main
		// looper then runs what the click posted, after which the screen is finishing.
		waitForDialog("A new password has been sent.").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(view.isFinishing());
		List<Map<String, String>> reminders = StandInServer.records("reminder");
		assertEquals(1, reminders.size());
		assertEquals("annlee1", reminders.get(0).get("account"));
		// The new password in the reminder record equals the one now stored for the account.
		assertEquals(reminders.get(0).get("password"), StandInServer.account("annlee1").get("password"));
	}

	/** Sets the fields (id, text pairs). */
	private static void fill(Activity view, Object... fields) {
		// Pairs are read two at a time, so ids must be Integer and texts String, or the casts
		// throw. An odd count throws on fields[i + 1] for the last id.
		for (int i = 0; i < fields.length; i += 2) {
			((TextView) view.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
		}
	}

	/** Sets the fields, presses the button and waits for the dialog with the message, then closes it. */
	private static void submit(Activity view, int button, String message, Object... fields) throws Exception {
		// Dismissing the dialog leaves the form on screen, with its fields as set, for the next
		// call.
		fill(view, fields);
		view.findViewById(button).performClick();
		waitForDialog(message).dismiss();
	}
}
