/*
 * Resizes this scroll view between two heights whenever Android reports a size change, using the
 * public keyboardOnHight and keyboardOffHight fields, which stay 0 until a caller assigns them.
 * Each onSizeChanged call writes one of the two into the layout params' height.
 */
package com.brivitix.android.ui.component;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class KeyboardAwareScrollView extends ScrollView {
    private boolean firstShowup = true;
    public int keyboardOnHight;
    public int keyboardOffHight;


    private int beforeKeyboardShowup;
    private int afterKeyboardShowup;

    public KeyboardAwareScrollView(Context context) {
        super(context);
    }

    public KeyboardAwareScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyboardAwareScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private boolean isHardwareKeyboardAvailable() {
        return getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS;
    }

	@Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The first call on API 8 or later, or with a hardware keyboard, takes the off height, and
        // firstShowup then stays false.
        if (firstShowup && (isHardwareKeyboardAvailable() || Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)) {
            firstShowup = false;
            getLayoutParams().height = keyboardOffHight;
        }
        else if (h == keyboardOnHight) {
            getLayoutParams().height = keyboardOffHight;
        }
        else if (h == keyboardOffHight) {
            getLayoutParams().height = keyboardOnHight;
        }
        else {
            getLayoutParams().height = keyboardOnHight;
        }
    }

}
