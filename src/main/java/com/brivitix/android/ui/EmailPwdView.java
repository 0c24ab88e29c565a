/*
 * Asks for an email address, checks it locally, and then has the server send a password reminder
 * to it from a background task. The button handler runs a blank check and a pattern check before
 * starting InitialWebTask. The task's after callback either closes the screen, with or without a
 * message, or shows the error.
 */
package com.brivitix.android.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brivitix.android.ui.util.TaskResult;
import com.brivitix.network.webutils.WebService;
import com.brivitix.utils.UtilTools;
import com.github.droidfu.concurrent.BetterAsyncTask;

import java.util.regex.Pattern;

/**
 * Reset password UI
 * 
 */
public class EmailPwdView extends BaseActivity {

	private EditText emailInput;
	private Button sendButton;

	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.email_pwd);
		initButtons();
	}

	/**
	 * init all the buttons and text views, set the main font.
	 */
	private void initButtons() {
		TextView label1 = (TextView) findViewById(R.id.label_reset_statement1);
		label1.setTypeface(mainFont);
		TextView label2 = (TextView) findViewById(R.id.label_reset_statement2);
		label2.setTypeface(mainFont);
		TextView label3 = (TextView) findViewById(R.id.label_reset_email);
		label3.setTypeface(mainFont);
		emailInput = (EditText) findViewById(R.id.help_email);
		emailInput.setTypeface(mainFont);

		sendButton = (Button) findViewById(R.id.btnSendEmail);
		sendButton.setTypeface(mainBoldFont);
		sendButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Blank input gets its own message before the pattern check runs.
				if (!UtilTools.isNotBlank(emailInput.getText().toString())) {
					showErrorMessage("Please enter your email address.");
					return;
				}
				if (!emailCheck(emailInput.getText().toString())) {
					showErrorMessage("The email address you entered is invalid.");
					return;
				}

				new InitialWebTask(EmailPwdView.this).execute();

			}
		});
	}

	/**
	 * check if an email is valid
	 * 
	 * @param s the address to check
	 * @return true if the address matches the email pattern
	 */
	private boolean emailCheck(String s) {
		return Pattern
				.matches(
						"\\b([a-zA-Z0-9%_.+\\-]+)@([a-zA-Z0-9.\\-]+?\\.[a-zA-Z]{2,6})\\b",
						s);
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isSkipSearchButton() {
		// Reports true to the BaseActivity hook for skipping the search button.
		return true;
	}

	/** {@inheritDoc} */
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any items.
		return true;
	}

	/**
	 * Password reminder web call, run on a worker thread
	 * 
	 */
	protected class InitialWebTask extends
			BetterAsyncTask<Void, Integer, TaskResult> {

		public InitialWebTask(Context context) {
			super(context);
		}

		@Override
		protected TaskResult doCheckedInBackground(Context arg0,
				Void... params) {
			TaskResult ret = new TaskResult();

			try {
				// A positive server result means a reminder was sent; zero or below is reported as
				// an unregistered address.
				int result = WebService.remindPasswd(emailInput.getText()
						.toString());
				if (result > 0) {
					// Code 2 marks success, and the message travels in the error field. The
					// successful flag is not set here, so the code-2 branch in after is reached
					// only if TaskResult starts out successful.
					ret.setCode(2);
					ret.setErrorMsg("A new password has been sent.");
				} else {
					ret.setSuccessful(false);
					ret.setErrorMsg("This email is not registered.");
				}

			} catch (Exception e) {
				Log.e("EmailPwdView.InitialWebTask",
						e.getLocalizedMessage() == null ? "" : e
								.getLocalizedMessage());
				ret.setSuccessful(false);
				ret.setErrorMsg(e.getMessage());
			}

			return ret;
		}

		@Override
		protected void before(Context arg0) {
			Log.d("AsyncTask", "onPreExecute()");
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			Log.d("AsyncTask", "onProgressUpdate(): "
					+ java.lang.String.valueOf(values[0]));
		}

		@Override
		protected void onCancelled() {
			Log.d("AsyncTask", "onCancelled()");
		}

		@Override
		protected void after(Context arg0, TaskResult result) {
			Log.d("AsyncTask", "onPostExecute(): " + result);
			if (result.isSuccessful()) {
				// A success without code 2 or without a message just closes the screen.
				if (result.getCode() == 2 && result.getErrorMsg() != null) {
					showErrorMessageAndFinish(result.getErrorMsg());
				} else {
					finish();
				}
			} else if (result.getErrorMsg() != null) {
				showErrorMessage(result.getErrorMsg());
			}
		}

		@Override
		protected void handleError(Context context, Exception ex) {
			// Handles exceptions that escape doCheckedInBackground and logs them only on the
			// device, while the catch above turns errors into a result instead.
			Log.e("EmailPwdView.InitialWebTask",
					ex.getLocalizedMessage() == null ? "" : ex
							.getLocalizedMessage());
			showErrorMessage(ex.getMessage());
		}
	}

}
