/*
 * Runs the sign-up screen: it validates six form fields in a fixed order and runs InitialWebTask
 * to create the account only when every check passes. On the worker thread the task calls the
 * sign-up service and builds an AccountInfo from the form. A positive result is treated as the new
 * account ID, and the account and credentials are stored as after a sign-in. Each outcome sends an
 * analytics event on its own thread. after() then shows the outcome message; for a new account
 * that can be a dialog whose OK button finishes the screen. The back key returns to SignInView.
 */
package com.brivitix.android.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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
import com.brivitix.android.ui.component.KeyboardAwareScrollView;
import com.brivitix.android.ui.util.TaskResult;
import com.brivitix.network.billing.SubscriptionProvider;
import com.brivitix.network.vo.AccountInfo;
import com.brivitix.network.vo.PVXAnalyticsEvent;
import com.brivitix.network.webutils.DidiomWebServiceException;
import com.brivitix.network.webutils.WebService;
import com.brivitix.utils.UtilTools;
import com.github.droidfu.concurrent.BetterAsyncTask;

import org.openide.util.Lookup;

/**
 * 
 * The standalone view, which is used for user to do sign up.
 */
public class SignUpView extends BaseActivity {
	private EditText didiomIdInput;
	private EditText pwdInput;
	private EditText retypePwdInput;
	private EditText firstNameInput;
	private EditText lastNameInput;
	private EditText emailInput;
	private KeyboardAwareScrollView signupScrollview;
	private View.OnFocusChangeListener focusChangeListener;
	private Button sendButton;

	/**
	 * Used only after a successful sign-up, to save the new name and password.
	 */
	private final ISettingAccessHelper settingHelper = Lookup.getDefault()
			.lookup(ISettingAccessHelper.class);

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.signup);
		initButtons();
	}

	/**
	 * Initialize UI components.
	 */
	private void initButtons() {

		// Initialize Label
		TextView didiomIdLabel = (TextView) findViewById(R.id.label_signup_didiomid);
		didiomIdLabel.setTypeface(mainFont);

		TextView pwdLabel = (TextView) findViewById(R.id.label_signup_pwd);
		pwdLabel.setTypeface(mainFont);

		TextView retypePwdLabel = (TextView) findViewById(R.id.label_signup_retypepwd);
		retypePwdLabel.setTypeface(mainFont);

		TextView firstNameLabel = (TextView) findViewById(R.id.label_signup_firstname);
		firstNameLabel.setTypeface(mainFont);

		TextView lastNameLabel = (TextView) findViewById(R.id.label_signup_lastname);
		lastNameLabel.setTypeface(mainFont);

		TextView emailLabel = (TextView) findViewById(R.id.label_signup_email);
		emailLabel.setTypeface(mainFont);

		focusChangeListener = new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
			}
		};

		// Initialize EditText
		didiomIdInput = (EditText) findViewById(R.id.signup_didiomid);
		didiomIdInput.setTypeface(mainFont);
		didiomIdInput.setOnFocusChangeListener(focusChangeListener);

		pwdInput = (EditText) findViewById(R.id.signup_password);
		pwdInput.setTypeface(mainFont);
		pwdInput.setOnFocusChangeListener(focusChangeListener);

		retypePwdInput = (EditText) findViewById(R.id.signup_retypepwd);
		retypePwdInput.setTypeface(mainFont);
		retypePwdInput.setOnFocusChangeListener(focusChangeListener);

		firstNameInput = (EditText) findViewById(R.id.signup_firstname);
		firstNameInput.setTypeface(mainFont);
		firstNameInput.setOnFocusChangeListener(focusChangeListener);

		lastNameInput = (EditText) findViewById(R.id.signup_lastname);
		lastNameInput.setTypeface(mainFont);
		lastNameInput.setOnFocusChangeListener(focusChangeListener);

		emailInput = (EditText) findViewById(R.id.signup_email);
		emailInput.setTypeface(mainFont);
		emailInput.setOnFocusChangeListener(focusChangeListener);

		// Initialize Buttons
		sendButton = (Button) findViewById(R.id.btnSignup);
		sendButton.setTypeface(mainBoldFont);
		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Checks stop at the first failure. First the five required fields are tested for
				// blanks. Then come format rules for ID and password (6 to 32 characters, no
				// special characters), the password match, the name checks and the email check.
				// For example, the ID "abc12" passes the blank check but fails the length rule
				// with 5 characters. The retype field has no blank check of its own: left empty,
				// it fails the match test.
				if (!UtilTools.isNotBlank(didiomIdInput.getText().toString())) {
					showErrorMessage("Please enter your Snap Music ID.");
				} else if (!UtilTools
						.isNotBlank(pwdInput.getText().toString())) {
					showErrorMessage("Please enter your Password.");
				} else if (!UtilTools.isNotBlank(firstNameInput.getText()
						.toString())) {
					showErrorMessage("Please enter your first name.");
				} else if (!UtilTools.isNotBlank(lastNameInput.getText()
						.toString())) {
					showErrorMessage("Please enter your last name.");
				} else if (!UtilTools.isNotBlank(emailInput.getText()
						.toString())) {
					showErrorMessage("Please enter your email address.");
				} else if (!UtilTools.notContainsSpecialChars(didiomIdInput
						.getText().toString())
						|| didiomIdInput.getText().toString().length() < 6
						|| didiomIdInput.getText().toString().length() > 32) {
					showErrorMessage("The Snap Music ID you entered is invalid. Your ID must be 6 - 32 characters with no spaces, and must only consist of letters and numbers.");
				} else if (!UtilTools.notContainsSpecialChars(pwdInput.getText()
						.toString())
						|| pwdInput.getText().toString().length() < 6
						|| pwdInput.getText().toString().length() > 32) {
					showErrorMessage("The password you entered is invalid. Your password must be 6 - 32 characters with no spaces, and must only consist of letters and numbers.");
				} else if (!pwdInput.getText().toString()
						.equals(retypePwdInput.getText().toString())) {
					showErrorMessage("The passwords you entered do not match.");
				} else if (!UtilTools.notContainsSpecialCharsForName(firstNameInput
						.getText().toString())) {
					showErrorMessage("The first name you entered is invalid.");
				} else if (!UtilTools.notContainsSpecialCharsForName(lastNameInput
						.getText().toString())) {
					showErrorMessage("The last name you entered is invalid.");
				} else if (!UtilTools.emailCheck(emailInput.getText()
						.toString())) {
					showErrorMessage("The email address you entered is invalid.");
				} else {
					new InitialWebTask(SignUpView.this).execute();
				}
			}
		});
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes this screen and starts a new SignInView, since SignInView finished itself
		// before opening sign-up. The key is then still passed to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			Intent intent = new Intent(SignUpView.this, SignInView.class);
			startActivity(intent);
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
		// Nothing is added and the superclass is not called, so this screen's menu has no items.
		return true;
	}

	protected class InitialWebTask extends
			BetterAsyncTask<Void, Integer, TaskResult> {
		public InitialWebTask(Context context) {
			super(context);
		}

		/**
		 * Runs on a worker thread. A sign-up result above 0 is taken as the new account ID. Zero
		 * or a negative value gives the already-in-use message.
		 */
		protected TaskResult doCheckedInBackground(Context context,
				Void... args) {

			TaskResult ret = new TaskResult();
			final DidiomSettings appSettings = settingHelper.getSettings();

			try {
				// Sends one sign-up analytics event for the given account and outcome. It runs on
				// its own thread, so the task does not wait, and web-service errors are dropped.
				class infoSender implements Runnable {
					private AccountInfo tempAccount;
					private boolean isSuccess;

					public infoSender(AccountInfo tempAccount, boolean isSuccess) {
						this.tempAccount = tempAccount;
						this.isSuccess = isSuccess;
					}

					public void run() {
						try {
							WebService.logPVXAnalyticsEventToServer(
									PVXAnalyticsEvent.sign_up, tempAccount,
									isSuccess);
						} catch (DidiomWebServiceException e1) {

						}
					}
				}

				// Built from the form before the service call, so both the success and failure
				// events carry the same name, first name, last name and email.
				AccountInfo tempAccount = new AccountInfo();
				tempAccount.setAccountName(didiomIdInput.getText().toString());
				tempAccount.setFirstName(firstNameInput.getText().toString());
				tempAccount.setLastName(lastNameInput.getText().toString());
				tempAccount.setEmail(emailInput.getText().toString());

				int signUpResult = WebService.signUp(didiomIdInput.getText()
						.toString(), pwdInput.getText().toString(),
						firstNameInput.getText().toString(), lastNameInput
								.getText().toString(), emailInput.getText()
								.toString());
				if (signUpResult > 0) {
					Thread t = new Thread(new infoSender(tempAccount, true));
					t.start();
					// Fills in the rest of the new account. For example, a result of 1234 gives
					// account ID 1234 with login status 1, subscription type 1 and subscription
					// status 0, plus the typed password. It is then stored in SharedResources.
					tempAccount.setLogInStatus(1);
					tempAccount.setAccountID(signUpResult);
					tempAccount.setSubscriptionAccountType(1);
					tempAccount.setSubscriptionStatus(0);
					tempAccount.setPassword(pwdInput.getText().toString());
					SharedResources.getInstance().setAccountInfo(tempAccount);
					appSettings
							.setAccountName(didiomIdInput.getText().toString());
					appSettings.setPassword(pwdInput.getText().toString());
					settingHelper.recordSetting();

					// Code 2 marks a new account, and the message field carries the congratulation
					// text, not an error. The success flag is not set here, so its value comes
					// from TaskResult's default. after() acts on code 2 only when that flag reads
					// successful.
					ret.setCode(2);
					ret.setErrorMsg("Congratulations! Your Snap Music account is set up. Don't forget to install the Snap Music Desktop Client.");
				} else {
					Thread t = new Thread(new infoSender(tempAccount, false));
					t.start();
					ret.setSuccessful(false);
					ret.setErrorMsg("The Snap Music ID/Email address you entered is already in use.");
				}
			} catch (Exception e) {
				ret.setSuccessful(false);
				// The message may be null. In that case after() shows and logs nothing.
				ret.setErrorMsg(e.getMessage());
			}
			return ret;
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
		 * Runs on the UI thread. If the result is successful and has code 2 plus a message, the
		 * message is logged. The dialog is shown only when the subscription provider is not OTP;
		 * with OTP nothing more happens here and the screen stays open. Any other successful
		 * result just finishes the screen. A failure with a message is shown and logged.
		 */
		protected void after(Context context, TaskResult result) {
			Log.d("AsyncTask", "onPostExecute(): " + result);
			if (result.isSuccessful()) {
				if (result.getCode() == 2 && result.getErrorMsg() != null) {
					logExceptionToServer("SignUpView.signup",
							result.getErrorMsg());
					if (SharedResources.getInstance().getSubscriptionProvider() != SubscriptionProvider.OTP) {
						showMsgAndGoToPurchse(result.getErrorMsg());
					}
				} else {
					finish();
				}
			} else {
				if (result.getErrorMsg() != null) {
					showErrorMessage(result.getErrorMsg());
					logExceptionToServer("SignUpView.signup",
							result.getErrorMsg());
				}
			}
		}

		/**
		 * Reached when the task framework reports an exception. It is logged under the sign-up tag
		 * and its message is shown.
		 */
		protected void handleError(Context context, Exception e) {
			logExceptionToServer("SignUpView.signup", e);
			showErrorMessage(e.getMessage());
		}

		/**
		 * Shows the message in a dialog with a single OK button that finishes this activity. Any
		 * exception while building or showing the dialog is discarded, so nothing is shown and the
		 * activity stays open.
		 */
		private void showMsgAndGoToPurchse(String msg) {
			try {
				AlertDialog.Builder alertbox = new AlertDialog.Builder(
						SignUpView.this);
				alertbox.setMessage(msg);

				alertbox.setNeutralButton("Ok",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								finish();
							}
						});
				alertbox.show();
			} catch (Exception e) {

			}
		}
	}
}
