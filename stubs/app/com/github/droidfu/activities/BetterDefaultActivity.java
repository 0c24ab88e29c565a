/*
 * Stand-in for Droid-Fu's BetterDefaultActivity (com.github.droidfu), a library that no registry
 * serves: the plain Activity that the app's screens extend.
 */
package com.github.droidfu.activities;

import android.app.Activity;

public class BetterDefaultActivity extends Activity {
}
