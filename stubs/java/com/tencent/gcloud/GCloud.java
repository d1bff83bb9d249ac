package com.tencent.gcloud;

import android.app.Activity;

/**
 * Stand-in for the GCloud SDK (vendor SDK, not rebuilt here): it keeps the activity it was
 * initialised with and how often it was initialised and started, and prints each call.
 */
public class GCloud {

    public static Activity activity;
    public static int initCount;
    public static int startCount;

    public static void initialize(Activity gameActivity) {
        activity = gameActivity;
        initCount++;
        System.out.println("[GCloud] initialize " + gameActivity.getClass().getName());
    }

    public static void onStart() {
        startCount++;
        System.out.println("[GCloud] onStart");
    }
}
