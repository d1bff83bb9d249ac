/*
 * Reads a hidden platform class by reflection. Every Throwable is caught, so a missing class or
 * method only logs and then falls back to the default.
 */
package com.alletia.meemo.utils

import android.util.Log

object ReflectUtil {
    private const val TAG = "ReflectUtil"

    /**
     * A system property read through the hidden android.os.SystemProperties; def when it is
     * missing or the lookup fails.
     */
    fun getProperty(key: String, def: String): String? {
        return try {
            val clazz = Class.forName("android.os.SystemProperties")
            // get is static, so invoke takes null as its receiver. def is passed on for the
            // platform to return when the key is absent.
            clazz.getMethod("get", String::class.java, String::class.java).invoke(null, key, def) as String?
        } catch (e: Throwable) {
            Log.e(TAG, "getProperty $key e:$e")
            def
        }
    }
}
