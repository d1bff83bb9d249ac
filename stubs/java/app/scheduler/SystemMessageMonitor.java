package app.scheduler;

import android.os.Bundle;

/*
 * Stand-in (dual-sim SDK internals, not served): keeps the last system message it was handed.
 */
public class SystemMessageMonitor {
    private static final SystemMessageMonitor instance = new SystemMessageMonitor();

    public volatile int lastMessageId;
    public volatile Bundle lastData;

    public static SystemMessageMonitor getInstance() {
        return instance;
    }
}
