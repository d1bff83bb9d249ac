/*
 * Supplies the process Application as a static Context, fetching it by reflection from
 * ActivityThread when nothing has set it, and builds a storage directory path under the app's
 * external files dir.
 */
package com.belmeno.mgpa.selfadaption.amt;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

public final class AppContext {
    /**
     * Cached once found; callers may also assign it directly, and getContext then skips the
     * reflective lookup.
     */
    public static Application application;

    /**
     * Makes sure application is set, from ActivityThread when nobody set it.
     */
    public static void init() {
        getContext();
    }

    public static String getStoragePath() {
        String externalPath = "";
        // A null context throws inside the try below, which lands on the same fallback as a
        // missing external dir.
        Context context = getContext();
        File externalFilesDir;
        try {
            externalFilesDir = context.getExternalFilesDir("");
        } catch (Exception e) {
            e.printStackTrace();
            externalFilesDir = null;
        }
        if (externalFilesDir != null) {
            externalPath = externalFilesDir.getPath();
        }
        // With an external files dir of /a/files this gives /a/files/TGPA; without one the result
        // is only the separator followed by TGPA.
        return externalPath +
                File.separator +
                "TGPA";
    }

    public static Context getContext() {
        if (application == null) {
            try {
                // ActivityThread.currentApplication is a hidden static framework method, so it is
                // reached by reflection with a null receiver; any failure is only printed and
                // leaves application null.
                application = (Application) Class
                        .forName("android.app.ActivityThread").getMethod("currentApplication")
                        .invoke(null);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }

        if (application == null) {
            Log.e("[BiLink]","AppUtil: context is null! U should init sdk first.");
        }

        return application;
    }
}
