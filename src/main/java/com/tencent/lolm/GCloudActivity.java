/*
 * GCloud.initialize uses the activity that Init stored, so onCreate has to come after Init; each
 * onStart runs the base's no-op, then passes the start to GCloud.
 */
package com.tencent.lolm;

import android.os.Bundle;

import com.tencent.gcloud.GCloud;

/**
 * Starts the GCloud SDK with the game activity. lgame adds it when Unity asks for it and replays
 * onCreate and onStart; the feature list hands on the later starts.
 */
public class GCloudActivity extends lgameFeature {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GCloud.initialize(mainActivity);
    }

    @Override
    public void onStart() {
        super.onStart();
        GCloud.onStart();
    }
}
