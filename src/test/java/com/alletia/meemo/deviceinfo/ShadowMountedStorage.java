/*
 * Makes Environment.getExternalStorageState always return MEDIA_MOUNTED, so code that checks the
 * state before sizing external storage goes on; every other Environment call keeps
 * ShadowEnvironment's behaviour.
 */
package com.alletia.meemo.deviceinfo;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Host stand-in (the Android host's storage state, for every run): Robolectric reports the
 * primary external storage as removed, while a device's is mounted. Here it is mounted; its
 * folder is on this machine's disk.
 */
@Implements(Environment.class)
public class ShadowMountedStorage extends ShadowEnvironment {
    @Implementation
    protected static String getExternalStorageState() {
        return Environment.MEDIA_MOUNTED;
    }
}
