/*
 * Runs the sign-in screen: it builds the form, fills it from saved credentials, checks that both
 * fields are non-blank and then runs InitialWebTask to sign in off the UI thread. onCreate posts a
 * short-delayed runnable through mHandler, which may open the instruction screen once.
 * InitialWebTask.doCheckedInBackground calls the web service, saves the account in SharedResources
 * and the credentials in the settings, and may start the notification service. Its after() then
 * either shows the error or finishes this activity. The sign-up and help buttons start their own
 * activities.
 */
package com.brivitix.android.ui;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brivitix.android.SharedResources;
import com.brivitix.android.settings.DidiomSettings;
import com.brivitix.android.settings.ISettingAccessHelper;
import com.brivitix.android.ui.util.ActivityTransitionHelper;
import com.brivitix.android.ui.util.TaskResult;
import com.brivitix.network.vo.AccountInfo;
import com.brivitix.network.vo.PVXAnalyticsEvent;
import com.brivitix.network.webutils.DidiomWebServiceException;
import com.brivitix.network.webutils.WebService;
import com.brivitix.utils.UtilTools;
import com.github.droidfu.concurrent.BetterAsyncTask;

import org.openide.util.Lookup;

/**
 * 
 * The standalone view, which is used for user to do sign in.
 */
public class SignInView extends BaseActivity {
	private EditText didiomIdInput;
	private EditText pwdInput;
	private Button signinButton;
	private Button signupButton;
	private Button helpButton;
	/**
	 * Set in onCreate: true whenever the launching intent carries any extras at all, whatever
	 * their keys or values. Only showInstructionView reads it.
	 */
	private boolean isFromRootView;

	/**
	 * Resolved through Lookup when the instance is built. The same settings object is used to
	 * prefill the form and, after a good sign-in, to store the credentials.
	 */
	private final ISettingAccessHelper settingHelper = Lookup.getDefault()
			.lookup(ISettingAccessHelper.class);

	/**
	 * Assigned in onCreate before the runnable is posted, so the runnable can always reach it.
	 */
	private Handler mHandler;

	/**
	 * Runs on the main thread through mHandler after a 10 ms delay, so the instruction screen is
	 * started once onCreate has returned and the form is already set up.
	 */
	private Runnable showInstructionViewTimeTask = new Runnable() {
		public void run() {
			showInstructionView();

			// Drops any other pending copy of this runnable, so it runs once per post.
			mHandler.removeCallbacks(showInstructionViewTimeTask);
		}
	};

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.signin);
		initButtons();

		// Any non-null extras bundle counts as a launch from the root view; an intent with no
		// extras gives null here.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			isFromRootView = true;
		} else {
			isFromRootView = false;
		}

		// If none instruction view is configured, will return immediately.
		// If not, will loading instruction view.
		mHandler = new Handler();
		// Clears an earlier pending post before adding a new one, so only one is ever queued.
		mHandler.removeCallbacks(showInstructionViewTimeTask);
		mHandler.postDelayed(showInstructionViewTimeTask, 10);
	}

	/**
	 * Initialize UI components.
	 */
	private void initButtons() {
		// Initialize Label
		TextView didiomIdLabel = (TextView) findViewById(R.id.label_signin_didiomid);
		didiomIdLabel.setTypeface(mainFont);

		TextView passwordLabel = (TextView) findViewById(R.id.label_signin_password);
		passwordLabel.setTypeface(mainFont);

		TextView signupLabel = (TextView) findViewById(R.id.label_signin_signup);
		signupLabel.setTypeface(mainFont);

		TextView helpLabel = (TextView) findViewById(R.id.label_signin_help);
		helpLabel.setTypeface(mainFont);

		// Initialize EditText
		didiomIdInput = (EditText) findViewById(R.id.signin_didiomid);
		didiomIdInput.setTypeface(mainFont);

		pwdInput = (EditText) findViewById(R.id.signin_password);
		pwdInput.setTypeface(mainFont);

		// The form is prefilled only when both the saved name and the saved password are
		// non-blank. If either is blank, both fields start empty.
		DidiomSettings appSettings = settingHelper.getSettings();
		if (UtilTools.isNotBlank(appSettings.getAccountName())
				&& UtilTools.isNotBlank(appSettings.getPassword())) {
			didiomIdInput.setText(appSettings.getAccountName());
			pwdInput.setText(appSettings.getPassword());
		}

		// Initialize Buttons
		signinButton = (Button) findViewById(R.id.btnSignin);
		signinButton.setTypeface(mainBoldFont);
		signinButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Checks run in order and stop at the first failure, so with both fields blank
				// only the ID message shows. The network task starts only when both fields pass.
				if (!UtilTools.isNotBlank(didiomIdInput.getText().toString())) {
					showErrorMessage("Please enter your Snap Music ID.");
				} else if (!UtilTools
						.isNotBlank(pwdInput.getText().toString())) {
					showErrorMessage("Please enter your Password.");
				} else {
					new InitialWebTask(SignInView.this).execute();
				}
			}
		});

		signupButton = (Button) findViewById(R.id.btnSignup);
		signupButton.setTypeface(mainBoldFont);
		signupButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// This activity finishes before the sign-up screen opens, so it is not left on the
				// back stack. SignUpView's back key starts a new SignInView instead.
				finish();
				Intent intent = new Intent(SignInView.this, SignUpView.class);
				startActivity(intent);
			}
		});

		helpButton = (Button) findViewById(R.id.btnHelp);
		helpButton.setTypeface(mainBoldFont);
		helpButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The help screen opens on top without finishing this one, so back returns to the
				// form.
				Intent intent = new Intent(SignInView.this, EmailPwdView.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * show Instruction View
	 */
	private void showInstructionView() {
		DidiomSettings settings = settingHelper.getSettings();
		// Three conditions must hold: a root-view launch, the instruction setting turned on, and
		// the shared flag still unset. The flag is set before the activity starts, so later
		// sign-in screens in the same process skip it.
		if (isFromRootView && settings.isShowInstructionView()) {
			if (!SharedResources.getInstance().isDidShowInstructionView()) {
				SharedResources.getInstance().setDidShowInstructionView(true);
				Intent intent = new Intent(SignInView.this,
						InstructionView.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivityForResult(intent, 0);
				// The transition with zero animations runs only above API level 4 (DONUT),
				// together with the NO_ANIMATION flag, so the screen appears without a visible
				// transition.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) {
					ActivityTransitionHelper.transitActivity(SignInView.this,
							0, 0);
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false without calling the superclass means the activity's default back
		// handling never sees the key, so back does not close this screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/* (non-Javadoc)
	 * @see com.brivitix.android.ui.BaseActivity#isSkipSearchButton()
	 */
	protected boolean isSkipSearchButton() {
		return true;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		// The superclass is not called and nothing is added here, so the menu gets no items from
		// this class.
		return true;
	}

	protected class InitialWebTask extends
			BetterAsyncTask<Void, Integer, TaskResult> {
		public InitialWebTask(Context context) {
			super(context);
		}

		/**
		 * Runs on a worker thread. Success needs an account ID of 0 or more and a login status of
		 * exactly 1. For example, ID 0 with status 1 passes, while ID -1 or status 0 gives the
		 * mismatch message. Any exception becomes a failed result with a message.
		 */
		protected TaskResult doCheckedInBackground(Context context,
				Void... args) {

			TaskResult ret = new TaskResult();
			final DidiomSettings appSettings = settingHelper.getSettings();

			try {
				final AccountInfo signInResult = WebService
						.subscriptionSignIn(
								didiomIdInput.getText().toString(), pwdInput
										.getText().toString(),
								SharedResources.getInstance().getDeviceID());
				if (signInResult.getAccountID() >= 0
						&& signInResult.getLogInStatus() == 1) {
					SharedResources.getInstance()
							.setAccountInfo(signInResult);
					appSettings
							.setAccountName(didiomIdInput.getText().toString());
					appSettings.setPassword(pwdInput.getText().toString());
					// The credentials are saved as soon as sign-in passes, before the profile
					// lookup below.
					settingHelper.recordSetting();
					// Success is set before the later calls. If retrieveAccountInfo or
					// runNotificationService throws, the catch below replaces it with a failed
					// result, even though the account and credentials have already been stored.
					ret.setSuccessful(true);

					AccountInfo account = WebService.retrieveAccountInfo(
							signInResult.getAccountName(),
							signInResult.getPassword(),
							signInResult.getAccountID());
					// A null profile leaves the names and email as the sign-in call returned them.
					if (account != null) {
						signInResult.setFirstName(account.getFirstName());
						signInResult.setLastName(account.getLastName());
						signInResult.setEmail(account.getEmail());
					}

					// Analytics is sent on its own thread, so the sign-in result does not wait for
					// it. Its web-service errors are dropped.
					Thread t = new Thread() {
						public void run() {
							try {
								WebService.logPVXAnalyticsEventToServer(
										PVXAnalyticsEvent.sign_in, signInResult,
										true);
							} catch (DidiomWebServiceException e1) {

							}
						}
					};
					t.start();
					runNotificationService();

				} else {
					final AccountInfo tempAccount = new AccountInfo();
					tempAccount.setAccountName(didiomIdInput.getText()
							.toString());
					Thread t = new Thread() {
						public void run() {
							try {
								WebService.logPVXAnalyticsEventToServer(
										PVXAnalyticsEvent.sign_in,
										tempAccount, false);
							} catch (DidiomWebServiceException e1) {

							}
						}
					};
					t.start();
					ret.setSuccessful(false);
					ret.setErrorMsg("Your Snap Music ID and password do not match.");
				}
			} catch (Exception e) {
				ret.setSuccessful(false);
				// Falls back to toString() when the message is null, so after() always has text to
				// show.
				ret.setErrorMsg(e.getMessage() != null ? e.getMessage() : e.toString());

			}
			return ret;
		}

		/**
		 * Walks the running services and compares each class name with NotificationService. It
		 * starts the service only when no match is found and the meta URL error code for the
		 * stored account is 0 or below.
		 */
		private void runNotificationService() {
			boolean isServiceRunning = false;
			ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			for (ActivityManager.RunningServiceInfo service : manager
					.getRunningServices(Integer.MAX_VALUE)) {
				if ("com.brivitix.android.ui.NotificationService"
						.equals(service.service.getClassName())) {
					isServiceRunning = true;
				}
			}

			if (!isServiceRunning) {

				AccountInfo accountInfo = SharedResources.getInstance()
						.getAccountInfo();
				int errorCode = WebService.getMetaURLErrorCode(accountInfo);
				if (errorCode <= 0) {
					Intent notificationServiceIntent = new Intent(
							getApplicationContext(),
							NotificationService.class);
					startService(notificationServiceIntent);
				}
			}
		}

		protected void before(Context context) {
			Log.d("AsyncTask", "onPreExecute()");
		}

		protected void onProgressUpdate(Integer... values) {
			Log.d("AsyncTask", "onProgressUpdate(): " + values[0]);
		}

		protected void onCancelled() {
			Log.d("AsyncTask", "onCancelled()");
		}

		/**
		 * Runs on the UI thread. A failure with a message is shown and logged; a failure without a
		 * message does nothing. On success the activity finishes and the shared flag asks for the
		 * purchase view.
		 */
		protected void after(Context context, TaskResult result) {
			Log.d("AsyncTask", "onPostExecute(): " + result);
			if (!result.isSuccessful()) {
				if (result.getErrorMsg() != null) {
					showErrorMessage(result.getErrorMsg());
					logExceptionToServer("SignInView.signIn",
							result.getErrorMsg());
				}
			} else {
				finish();
				SharedResources.getInstance().setShouldShowPurchaseView(true);
			}
		}

		/**
		 * Reached when the task framework reports an exception. It is logged under the same tag as
		 * failed sign-ins and its message is shown.
		 */
		protected void handleError(Context context, Exception e) {
			logExceptionToServer("SignInView.signIn", e);
			showErrorMessage(e.getMessage());
		}
	}
}
