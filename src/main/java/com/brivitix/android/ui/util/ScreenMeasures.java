/*
 * Holds three screen values, status bar height, screen height and device density, as plain fields
 * with getters and setters; nothing is computed or checked, so each reads 0 until its setter runs.
 */
package com.brivitix.android.ui.util;

// The real purpose of this class is just to store information
public class ScreenMeasures {

    private int statusBarHeight;
    private int screenHeight;
    private float deviceDensity;

    public int getStatusBarHeight() {
        return statusBarHeight;
    }

    public void setStatusBarHeight(int statusBarHeight) {
        this.statusBarHeight = statusBarHeight;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public float getDeviceDensity() {
        return deviceDensity;
    }

    public void setDeviceDensity(float deviceDensity) {
        this.deviceDensity = deviceDensity;
    }
}
