/*
 * Frees memory held by static caches inside platform classes by reaching them through reflection,
 * emptying them, and logging each cache's size before and after. CustomJavaGc runs the three
 * clearers in turn. The two jar-cache clearers split on API level N, so on a given device only one
 * of them gets past its version check. Each clearer catches every Exception and prints it, so a
 * class or field missing on a device ends only that clearer and the next one still runs.
 */
package com.tencent.lolm;

import android.util.Log;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class LGameJavaHeapMgr
{
    private static final String TAG = "LGameJavaHeapMgr";

    public static void CustomJavaGc() {
        ClearJarURLConnectionImpl();
        ClearJarFileFactory();
        ClearDrawableCache();
    }

    public static void ClearDrawableCache() {
        // Below JELLY_BEAN_MR2 this returns without touching anything. From that level on, the
        // preloaded drawable field is expected to be an array of LongSparseArray caches.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
            return;

        try {
            Class<?> resCls = Class.forName("android.content.res.Resources");
            if (resCls == null)
                return;

            Field drawableCachesField = resCls.getDeclaredField("sPreloadedDrawables");
            if (drawableCachesField == null)
                return;

            drawableCachesField.setAccessible(true);
            // Passing null to get reads a static field; if the field of that name were not static,
            // this would throw and land in the catch.
            Object drawableCaches = drawableCachesField.get(null);
            if (drawableCaches == null)
                return;

            if (!drawableCaches.getClass().isArray()) {
                Log.d(TAG, "sPreloadedDrawables is not array");
                return;
            }

            Log.d(TAG, "sPreloadedDrawables is array");

            // size and clear are looked up once on LongSparseArray and reused for every element.
            // An element of another type makes invoke throw IllegalArgumentException, which ends
            // the loop and leaves the remaining elements uncleared.
            Class<?> longSparseArrayCls = Class.forName("android.util.LongSparseArray");
            Method cacheSizeMethod = longSparseArrayCls.getDeclaredMethod("size");
            Method clearMethod = longSparseArrayCls.getDeclaredMethod("clear");
            Method gcMethod = longSparseArrayCls.getDeclaredMethod("gc");
            gcMethod.setAccessible(true);

            int count = Array.getLength(drawableCaches);
            for (int i = 0; i < count; i++) {
                Object cache = Array.get(drawableCaches, i);
                if (cache == null)
                    continue;

                Integer oldCacheSize = (Integer) cacheSizeMethod.invoke(cache);
                Log.d(TAG, "sPreloadedDrawables size is " + oldCacheSize);

                clearMethod.invoke(cache);

                // Read again after clear so that each pair of log lines shows whether clearing
                // took effect, for example 120 followed by 0.
                Integer newCacheSize = (Integer) cacheSizeMethod.invoke(cache);
                Log.d(TAG, "sPreloadedDrawables size is " + newCacheSize);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void ClearJarURLConnectionImpl() {
        // Runs only below N, and ClearJarFileFactory runs only from N on, so the two never both
        // act on one device.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
            return;

        try {
            Class<?> jarUrlConnectionImplCls = Class.forName("libcore.net.url.JarURLConnectionImpl");
            if (jarUrlConnectionImplCls == null)
                return;

            Field jarCacheField = jarUrlConnectionImplCls.getDeclaredField("jarCache");
            if (jarCacheField == null)
                return;

            jarCacheField.setAccessible(true);
            // If the static jarCache is null, the size call below throws NullPointerException and
            // the catch ends the method before anything is cleared.
            Object jarCacheObj = jarCacheField.get(null);

            Class<?> hashMapCls = Class.forName("java.util.HashMap");
            Method sizeMethod = hashMapCls.getDeclaredMethod("size");
            Integer oldCacheSize = (Integer) sizeMethod.invoke(jarCacheObj);
            Log.d(TAG, "jarCache size is " + oldCacheSize);

            // size and clear are taken from HashMap, so the cache object must be a HashMap or a
            // subclass of it; otherwise invoke throws and nothing is cleared.
            Method clearMethod = hashMapCls.getDeclaredMethod("clear");
            clearMethod.setAccessible(true);
            clearMethod.invoke(jarCacheObj);

            Integer newCacheSize = (Integer) sizeMethod.invoke(jarCacheObj);
            Log.d(TAG, "jarCache size is " + newCacheSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void ClearJarFileFactory() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N)
            return;

        try {
            Class<?> jarFileFactoryCls = Class.forName("sun.net.www.protocol.jar.JarFileFactory");
            if (jarFileFactoryCls == null)
                return;

            Field fileCacheField = jarFileFactoryCls.getDeclaredField("fileCache");
            if (fileCacheField == null)
                return;

            fileCacheField.setAccessible(true);
            // Both static fields are read before either cache is sized or cleared, so a missing
            // urlCache field aborts the method with fileCache still intact.
            Object fileCacheObj = fileCacheField.get(null);

            Field urlCacheField = jarFileFactoryCls.getDeclaredField("urlCache");
            if (urlCacheField == null)
                return;

            urlCacheField.setAccessible(true);
            Object urlCacheObj = urlCacheField.get(null);

            Class<?> hashMapCls = Class.forName("java.util.HashMap");
            Method sizeMethod = hashMapCls.getDeclaredMethod("size");
            Integer fileCacheSize = (Integer)sizeMethod.invoke(fileCacheObj);
            Integer urlCacheSize = (Integer)sizeMethod.invoke(urlCacheObj);
            Log.d(TAG, "fileCacheSize:" + fileCacheSize + ", urlCacheSize:" + urlCacheSize);

            Method clearMethod = hashMapCls.getDeclaredMethod("clear");
            clearMethod.setAccessible(true);
            // fileCache is cleared before urlCache; if clearing the first one throws, the second
            // is left untouched.
            clearMethod.invoke(fileCacheObj);
            clearMethod.invoke(urlCacheObj);

            fileCacheSize = (Integer)sizeMethod.invoke(fileCacheObj);
            urlCacheSize = (Integer)sizeMethod.invoke(urlCacheObj);
            Log.d(TAG, "fileCacheSize2:" + fileCacheSize + ", urlCacheSize2:" + urlCacheSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
