package app.scheduler;

import android.os.Bundle;

/*
 * Stand-in (dual-sim SDK internals, not served): hands registry messages to a SystemMessageMonitor.
 */
public class SystemMessageMonitorListener implements MessageRegistry.Listener {
    private final SystemMessageMonitor monitor;

    public SystemMessageMonitorListener(SystemMessageMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void onMessage(int messageId, Bundle data) {
        monitor.lastMessageId = messageId;
        monitor.lastData = data;
    }
}
