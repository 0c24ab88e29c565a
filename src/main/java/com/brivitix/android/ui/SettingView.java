/*
 * Shows the settings screen: fills a bitrate pair (64 or 128) and an instruction-view pair (on or
 * off) from the stored settings. It writes them back when Back is pressed or the user signs out.
 * Settings come from an ISettingAccessHelper obtained through the default Lookup; saveSettings
 * edits the object it returns and then calls recordSetting.
 */
package com.brivitix.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.brivitix.android.SharedResources;
import com.brivitix.android.settings.DidiomSettings;
import com.brivitix.android.settings.ISettingAccessHelper;

import org.openide.util.Lookup;

public class SettingView extends BaseActivity {
	private EditText emailInput;
	private EditText pwdInput;
	private EditText retypePwdInput;

	private RadioButton rb64kbps;
	private RadioButton rb128kbps;

	private RadioButton rbInstructionOn;
	private RadioButton rbInstructionOff;

	private Button updatePwdButton;
	private Button updateEmailButton;

	private Button signoutButton;

	/**
	 * Fetched once from the default Lookup; every read and save in this activity goes through this
	 * one helper.
	 */
	private final ISettingAccessHelper settingHelper = Lookup.getDefault().lookup(ISettingAccessHelper.class);

	private Handler mHandler;
	private Runnable setForcuseTimeTask = new Runnable() {
		@Override
		public void run() {
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings);

		initButtons();
		initRadioButtons();
		initAccountManagement();

		mHandler = new Handler();
		mHandler.removeCallbacks(setForcuseTimeTask);
		mHandler.postDelayed(setForcuseTimeTask, 100);

		
	}

	private void initAccountManagement() {
	}

	private void initButtons() {
		signoutButton = (Button) findViewById(R.id.btnSignout);
		signoutButton.setTypeface(mainBoldFont);
		// For the account named "pressuser" (case ignored) no listener is set, so the sign-out
		// button does nothing.
		if (!"pressuser".equalsIgnoreCase(SharedResources.getInstance().getAccountInfo().getAccountName())) {
			signoutButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// An ID of -1 marks the account as signed out; SearchResultView's tasks skip
					// searches for negative IDs.
					SharedResources.getInstance().getAccountInfo().setAccountID(-1);
					// Settings are saved before finish(), so the radio choices persist through
					// sign-out.
					saveSettings();
					finish();
					Intent signinIntent = new Intent(SettingView.this, SignInView.class);
					startActivity(signinIntent);
				}
			});
		}

		TextView tvVersion = (TextView) findViewById(R.id.label_setting_version);
		tvVersion.setTypeface(mainBoldFont);

		TextView tvCopyright = (TextView) findViewById(R.id.label_setting_copyright);
		tvCopyright.setTypeface(mainFont);

		TextView tvTrademark = (TextView) findViewById(R.id.label_setting_trademark);
		tvTrademark.setTypeface(mainFont);
	}

	private void initRadioButtons() {
		TextView tvRate = (TextView) findViewById(R.id.label_setting_bitrate);
		tvRate.setTypeface(mainBoldFont);

		TextView tvPlayerInstruction = (TextView) findViewById(R.id.label_setting_instruction);
		tvPlayerInstruction.setTypeface(mainBoldFont);

		rb64kbps = (RadioButton) findViewById(R.id.rate_64kbps);
		rb64kbps.setTypeface(mainFont);
		rb128kbps = (RadioButton) findViewById(R.id.rate_128kbps);
		rb128kbps.setTypeface(mainFont);


		rbInstructionOn = (RadioButton) findViewById(R.id.instruction_on);
		rbInstructionOn.setTypeface(mainFont);
		rbInstructionOff = (RadioButton) findViewById(R.id.instruction_off);
		rbInstructionOff.setTypeface(mainFont);

		DidiomSettings settings = this.settingHelper.getSettings();
		// Any stored bitrate other than 64 checks the 128 button.
		if (settings.getStreamBitrate() == 64) {
			rb64kbps.setChecked(true);
			rb128kbps.setChecked(false);
		} else {
			rb64kbps.setChecked(false);
			rb128kbps.setChecked(true);
		}


		if (settings.isShowInstructionView()) {
			rbInstructionOn.setChecked(true);
			rbInstructionOff.setChecked(false);
		} else {
			rbInstructionOn.setChecked(false);
			rbInstructionOff.setChecked(true);
		}
	}

	private void saveSettings() {
		DidiomSettings settings = this.settingHelper.getSettings();
		if (rbInstructionOn.isChecked()) {
			settings.setShowInstructionView(true);
		} else {
			settings.setShowInstructionView(false);
		}

		// If 64 is not checked, 128 is saved, so only these two values are ever written.
		if (rb64kbps.isChecked()) {
			settings.setStreamBitrate(64);
		} else {
			settings.setStreamBitrate(128);
		}
		this.settingHelper.recordSetting();
	}

	@Override
	protected boolean isSkipSearchButton() {
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the Back key saves; leaving the screen any other way does not record the radio
		// choices.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			saveSettings();
		}
		return super.onKeyDown(keyCode, event);
	}

}
