// Stand-in for MSDK (vendor, served by no registry): the platform keeps the game activity that
// share calls start from.
package com.tencent.gcloud.msdk.api;

import android.app.Activity;

public class MSDKPlatform {
    private static Activity activity;

    public static synchronized void initialize(Activity gameActivity) {
        if (gameActivity == null) {
            throw new IllegalArgumentException("MSDK needs the game activity");
        }
        activity = gameActivity;
    }

    public static synchronized void releaseActivity() {
        activity = null;
    }

    public static synchronized Activity getActivity() {
        return activity;
    }
}
