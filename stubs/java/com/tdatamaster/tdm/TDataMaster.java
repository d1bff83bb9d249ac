// Stand-in for the TDataMaster (TDM) analytics SDK (vendor SDK with a native library, not served
// by any registry). It keeps every event it is given, in order, and logs it at debug level (log level 0); nothing
// is sent.
package com.tdatamaster.tdm;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TDataMaster {
    private static final TDataMaster instance = new TDataMaster();

    /** An event as reported. */
    public static final class Event {
        public final int srcId;
        public final String name;
        public final Map<Object, Object> params;

        Event(int srcId, String name, Map<?, ?> params) {
            this.srcId = srcId;
            this.name = name;
            this.params = params == null ? null : new HashMap<>(params);
        }
    }

    public final List<Event> events = Collections.synchronizedList(new ArrayList<>());
    private Context context;
    private int logLevel = 2;
    private boolean deviceInfo;

    public static TDataMaster getInstance() {
        return instance;
    }

    public void initialize(Context context) {
        this.context = context;
    }

    public void setLogLevel(int level) {
        logLevel = level;
    }

    public void enableDeviceInfo(boolean enable) {
        deviceInfo = enable;
    }

    public void reportEvent(int srcId, String eventName, Map<?, ?> eventInfo) {
        events.add(new Event(srcId, eventName, eventInfo));
        if (logLevel == 0) Log.d("TDataMaster", "reportEvent " + srcId + " " + eventName + " " + eventInfo);
    }
}
