/*
 * An activity that forwards its lifecycle, activity-result and permission callbacks to
 * ScreenRecordAssistant, each time after the superclass handler has run.
 */
package com.tencent.lolm;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.LGameUnity.LGameUnityPlayerActivity;
import com.rallaria.pandora.srp.ScreenRecordAssistant;

public class PandoraRecord extends LGameUnityPlayerActivity {

    private final String TAG = "PandoraRecord";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialised after super.onCreate, so the activity is already set up when the assistant
        // receives it.
        ScreenRecordAssistant.initScreenRecord(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ScreenRecordAssistant.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, " <<< onActivityResult");
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Every resume passes true, whereas onWindowFocusChanged passes the current focus flag, so
        // whichever of the two events came last decides the value the assistant last received.
        ScreenRecordAssistant.onRecorderTrigger(true);
        Log.e(TAG, " <<< onPostResume");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.e(TAG, "<<< onWindowFocusChanged hasFocus : " + hasFocus);
        ScreenRecordAssistant.onRecorderTrigger(hasFocus);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ScreenRecordAssistant.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
