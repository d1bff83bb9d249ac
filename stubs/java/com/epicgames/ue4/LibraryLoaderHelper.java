/*
 * Stand-in for the host game's (Unreal) LibraryLoaderHelper: adds a folder of native libraries to
 * the app class loader's search path. Returns false when the context has no such loader, so the
 * caller falls back to its own path injection.
 */
package com.epicgames.ue4;

import android.content.Context;

import com.alletia.flutter.utils.LoadLibrary;

import java.io.File;

public class LibraryLoaderHelper {
    public static boolean installNativeLibraryAB(Context context, String soDir) {
        try {
            LoadLibrary.installNativeLibraryPath(context.getClassLoader(), new File(soDir));
            return context.getClassLoader().toString().contains(soDir);
        } catch (Throwable t) {
            return false;
        }
    }
}
