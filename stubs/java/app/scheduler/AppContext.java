package app.scheduler;

import android.content.Context;

/*
 * Stand-in (dual-sim SDK internals, not served): the SDK's application context, the caller's
 * permission flag and the on/off switch.
 */
public class AppContext {
    private static Context context;
    private static boolean hasPermission;
    private static boolean enabled;

    public static void init(Context appContext, boolean permission) {
        context = appContext;
        hasPermission = permission;
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static Context getContext() {
        return context;
    }
}
