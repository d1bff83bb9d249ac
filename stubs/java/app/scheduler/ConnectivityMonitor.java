package app.scheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

/*
 * Stand-in (dual-sim SDK internals, not served): turns connectivity broadcasts into message 6047
 * of the MessageRegistry and keeps the last state it heard of.
 */
public class ConnectivityMonitor {
    private static final ConnectivityMonitor instance = new ConnectivityMonitor();

    public Handler handler;
    public volatile boolean connected = true;

    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle data = new Bundle();
            data.putBoolean("connected", !intent.getBooleanExtra("noConnectivity", false));
            ServiceLocator.get(MessageRegistry.class).post(6047, data);
        }
    };

    public MessageRegistry.Listener listener = (messageId, data) -> connected = data.getBoolean("connected");

    public static ConnectivityMonitor getInstance() {
        return instance;
    }
}
