package com.brivitix.android.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import com.brivitix.android.ui.util.ActivityTransitionHelper;

/**
 * This class presents the splash screen
 */
public class SplashView extends BaseActivity {
	protected static final int SPLASHTIME = 2000;
	private boolean continueOn = true;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.splash);

		/* New Handler to start the Menu-Activity 
		 * and close this Splash-Screen after some seconds.*/
		new Handler().postDelayed(new Runnable() {
			public void run() {
				/* Create an intent that will start the main activity. */
				finish();
				if (continueOn) { // if not pushed back
					Intent intent = new Intent(SplashView.this, RootView.class);
					intent.putExtra("From", "SplashView");
					startActivity(intent);
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) {
						ActivityTransitionHelper.transitActivity(
								SplashView.this, R.anim.fade, R.anim.hold);
					}
				}
			}
		}, SPLASHTIME);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			continueOn = false;
		}

		return super.onKeyDown(keyCode, event);
	}

	protected boolean isSkipSearchButton() {
		return true;
	}
}
