/*
 * Holds a string-to-string widget configuration map in memory and persists it as JSON in MMKV
 * under a key suffixed with CoreNet's envName. saveCnf replaces the memory copy and writes the
 * store. get serves lookups from memory, and reloads the map from the store first whenever it is
 * null or empty. The opt* readers sit on get, converting the string and falling back to the
 * caller's default when the key is absent or the value fails to parse.
 */
package com.alletia.meemo.appwidget.base

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.alletia.common.log.TLog
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.net.CoreNet

object WidgetConfigMgr {
    const val TAG = "WidgetConfigMgr"
    const val ENABLE_WIDGET_SYS_UPDATE_REG_ALARM = "widget_sys_update_reg_alarm"
    const val KEY_CONFIG_DOUBLE_ALARM = "double_alarm"
    const val KEY_CONFIG_USE_CACHE = "use_cache"
    const val KEY_ENABLE_WIDGET_AVIF = "widget_avif"
    const val SYNC_LOAD_HEAD = "sync_load_widget_head"
    private const val KEY_PB_CONFIG_PREFIX = "widget_config_key_"

    /**
     * Null until the first saveCnf or successful readCache. An empty map counts as unloaded, so
     * get goes back to the store on every call while it stays empty.
     */
    private var configMap: Map<String, String>? = null

    private fun getMMKVKey(): String {
        return KEY_PB_CONFIG_PREFIX + CoreNet.getInstance().envName
    }

    fun saveCnf(kv: Map<String, String>) {
        try {
            // An empty map is only logged; it is still kept in memory and persisted.
            if (kv.isEmpty()) {
                TLog.e(TAG, "kv is empty")
            }

            configMap = kv
            val jsonStr = Gson().toJson(kv)
            MMKVUtil.encodeString(getMMKVKey(), jsonStr)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    fun optLong(key: String, def: Long): Long {
        try {
            // A non-numeric value such as "abc" throws NumberFormatException, which is caught so
            // def is returned.
            return get(key)?.toLong() ?: def
        } catch (e: Throwable) {
            TLog.e(TAG, "optLong e:$e")
        }
        return def
    }

    fun optInt(key: String, def: Int): Int {
        try {
            return get(key)?.toInt() ?: def
        } catch (e: Throwable) {
            TLog.e(TAG, "optInt e:$e")
        }

        return def
    }

    fun optBool(key: String, def: Boolean): Boolean {
        try {
            // Only "1" and "true" (case-sensitive) give true; any other stored value, such as
            // "TRUE" or "yes", gives false, and def applies only when the key is absent.
            return get(key)?.let {
                when (it) {
                    "1", "true" -> true
                    else -> {
                        false
                    }
                }
            } ?: def
        } catch (e: Throwable) {
            TLog.e(TAG, "optBool e:$e")
        }

        return def
    }


    fun optString(key: String, def: String): String {
        try {
            return get(key) ?: def
        } catch (e: Throwable) {
            TLog.e(TAG, "optString e:$e")
        }

        return def
    }

    fun get(key: String): String? {
        return if (configMap?.isNotEmpty() == true) {
            configMap?.get(key)
        } else {
            configMap = readCache()
            return configMap?.get(key)
        }
    }

    private fun readCache(): Map<String, String>? {
        val type = object : TypeToken<Map<String, String>>() {}.type
        if (configMap?.isNotEmpty() == true) {
            return configMap
        }
        try {
            // If nothing is stored or the JSON cannot be parsed, configMap can stay null, and
            // lookups then return null.
            val valueStr = MMKVUtil.decodeString(getMMKVKey(), "")
            configMap = Gson().fromJson<Map<String, String>>(valueStr, type)
            return configMap

        } catch (e: Throwable) {
            TLog.e(TAG, "readCache fromJson e:$e")
        }
        return configMap
    }

}
