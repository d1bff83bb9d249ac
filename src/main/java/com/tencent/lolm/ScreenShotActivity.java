/*
 * Keeps one screenshot observer for the lifetime of the activity instance.
 */
package com.tencent.lolm;

import android.content.Intent;
import android.os.Bundle;

import com.tencent.lolm.ScreenShotUtils.ScreenshotContentObserver;

/**
 * Creates a screenshot content observer and calls Init with mainActivity, after super.onCreate;
 * onDestroy unregisters it. The other overrides only call the superclass.
 */
public class ScreenShotActivity extends lgameFeature {
    /**
     * Null before onCreate and after onDestroy; otherwise it holds the single observer this
     * activity owns.
     */
    private ScreenshotContentObserver screenshotObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screenshotObserver = new ScreenshotContentObserver();
        // mainActivity is inherited from lgameFeature and is read only after super.onCreate has
        // run.
        screenshotObserver.Init(mainActivity);
    }

    @Override
    public void onDestroy() {
        // The field is cleared after the observer's onDestroy, so a repeated onDestroy skips the
        // observer instead of calling it twice.
        super.onDestroy();
        if (screenshotObserver != null) {
            screenshotObserver.onDestroy();
            screenshotObserver = null;
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
