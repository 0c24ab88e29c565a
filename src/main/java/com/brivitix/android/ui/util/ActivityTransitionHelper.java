/*
 * Sets the enter and exit animations of the activity's next transition, so it is called right
 * after startActivity or finish.
 */
package com.brivitix.android.ui.util;

import android.app.Activity;

public class ActivityTransitionHelper {
    public static void transitActivity(Activity context, int enterAnim, int exitAnim) {
        context.overridePendingTransition(enterAnim, exitAnim);
    }
}
