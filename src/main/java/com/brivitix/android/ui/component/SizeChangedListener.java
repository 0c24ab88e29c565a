/*
 * Callback contract that reports a new width and height as two ints.
 */
package com.brivitix.android.ui.component;

public interface SizeChangedListener {
    void onSizeChanged(int w, int h);
}
