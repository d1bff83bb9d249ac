package com.tencent.android.tpush;

import android.util.Log;

/**
 * Stand-in for the push SDK's configuration (vendor SDK, not rebuilt here). There is no push
 * service here to start by itself, so the setting is only logged.
 */
public class XGPushConfig {

    public static void setAutoInit(boolean enable) {
        Log.i("XGPushConfig", "auto init " + (enable ? "on" : "off"));
    }
}
