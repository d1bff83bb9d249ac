/*
 * Each subclass overrides just the callbacks it needs; since every base body is empty, calling
 * super is never required but always harmless.
 */
package com.tencent.lolm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Base of the features that lgameFeatureLifeCycle fans the activity callbacks out to. Init is
 * called as soon as a feature is added, possibly before the activity has a context, so it only
 * keeps the activity. Every callback is a no-op that a feature overrides as it needs.
 */
public class lgameFeature {

    /**
     * Null until Init runs; subclasses pass it to SDKs in onCreate, so Init must come first.
     */
    protected Activity mainActivity;

    public void Init(Activity activity) {
        mainActivity = activity;
    }

    protected void onCreate(Bundle savedInstanceState) {}

    public void onStart() {}

    public void onResume() {}

    public void onPause() {}

    public void onStop() {}

    public void onDestroy() {}

    public void onRestart() {}

    public void onNewIntent(Intent intent) {}

    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}
}
