/*
 * Wraps one shared MMKV key-value store in typed read and write helpers that never throw. init
 * must run first. It loads the native library through ReLinker, points MMKV at an mmkv folder
 * under the app data directory and stores the opened instance. Until that succeeds, every read
 * returns its default, an empty set or null, and every write is silently skipped. Each helper
 * catches any Throwable and logs it under TAG. removeKeyContains builds on getAll and remove to
 * delete keys chosen by a predicate.
 */
package com.alletia.meemo.utils

import android.content.Context
import android.util.Log
import com.getkeepsafe.relinker.ReLinker
import com.alletia.mmkv.MMKV
import com.alletia.mmkv.MMKVLogLevel
import io.flutter.util.PathUtils

object MMKVUtil {
    const val TAG = "MMKVUtil"
        /**
         * Set only by init and never cleared. Null means init has not run or has failed.
         */
        private var instance: MMKV? = null
        /**
         * Later calls are ignored once an instance exists, so a different mmapID passed afterwards
         * has no effect. An empty mmapID opens the default store, and any other value opens the
         * store with that ID.
         */
        fun init(context: Context, mmapID: String = "") {
            if (instance != null) {
                return
            }
            try {
                // MMKV asks this loader for each native library by name, and ReLinker loads it for
                // the given context.
                val loader = MMKV.LibLoader { libName ->
                    ReLinker.loadLibrary(context, libName)
                }
                MMKV.initialize(
                    context,
                    "${PathUtils.getDataDirectory(context)}/mmkv",
                    loader, MMKVLogLevel.LevelInfo
                )
                // 2: 多进程模式
                instance =
                    if (mmapID.isEmpty()) MMKV.defaultMMKV(
                        2,
                        ""
                    ) else MMKV.mmkvWithID(mmapID, 2)
            } catch (err: Throwable) {
                // The instance stays null after a failure, so a later init call retries the whole
                // setup.
                Log.e(TAG, "", err)
            }
        }

        fun decodeString(key: String, def: String = ""): String {
            return try {
                // The elvis fallback covers both a missing instance and a null result from the
                // store.
                instance?.decodeString(key, def) ?: def
            } catch (err: Throwable) {
                Log.e(TAG, "", err)
                def
            }
        }

        fun encodeSet(key: String, v: Set<String>) {
            try {
                instance?.encode(key, v)
            } catch (err: Throwable) {
                Log.e(TAG, "", err)
            }
        }

        /**
         * Returns a fresh, empty mutable set when the key is absent, the store isn't ready or the
         * read fails.
         */
        fun decodeSet(key: String): Set<String> {
            return try {
                instance?.decodeStringSet(key, mutableSetOf()) ?: mutableSetOf()
            } catch (err: Throwable) {
                Log.e(TAG, "", err)
                mutableSetOf()
            }
        }

        fun encodeString(key: String, v: String) {
            try {
                instance?.encode(key, v)
            } catch (err: Throwable) {
                Log.e(TAG, "", err)
            }
        }

        fun decodeBool(key: String, def: Boolean = false): Boolean {
            return try {
                instance?.decodeBool(key, def) ?: def
            } catch (err: Throwable) {
                Log.e(TAG, "", err)
                def
            }
        }

        fun encodeBool(key: String, v: Boolean) {
            try {
                instance?.encode(key, v)
            } catch (err: Throwable) {
                Log.e(TAG, "", err)
            }
        }

        fun decodeInt(key: String, def: Int = 0): Int {
            return try {
                instance?.decodeInt(key, def) ?: def
            } catch (err: Throwable) {
                Log.e(TAG, "", err)
                def
            }
        }

        fun encodeInt(key: String, v: Int) {
            try {
                instance?.encode(key, v)
            } catch (err: Throwable) {
                Log.e(TAG, "", err)
            }
        }

        fun encodeLong(key: String, v: Long) {
            try {
                instance?.encode(key, v)
            } catch (err: Throwable) {
                Log.e(TAG, "", err)
            }
        }

        fun decodeLong(key: String, def: Long = 0L): Long {
            return try {
                instance?.decodeLong(key, def) ?: def
            } catch (err: Throwable) {
                Log.e(TAG, "", err)
                def
            }
        }

        fun remove(key: String) {
            try {
                instance?.removeValueForKey(key)
            } catch (err: Throwable) {
                Log.e(TAG, "", err)
            }
        }

        /**
         * Null means the store isn't ready or the read failed, and removeKeyContains treats that
         * as nothing to remove.
         */
        fun getAll(): Array<String>? {
            return try {
                instance?.allKeys()
            } catch (err: Throwable) {
                Log.e(TAG, "", err)
                null
            }
        }

        /**
         * Matching is left entirely to isMatch. The keys come from a snapshot taken before any
         * removal. The count is of matched keys, because remove reports nothing back. For example,
         * with keys "a1", "b2", "a3" and a startsWith("a") predicate, two keys are removed and 2
         * is returned.
         */
        fun removeKeyContains(isMatch: (key: String) -> Boolean): Int {
            var removedCnt = 0
            val keyList = getAll() ?: return removedCnt
            keyList.forEach {
                if (isMatch(it)) {
                    Log.i(TAG, "remove val for key $it")
                    remove(it)
                    removedCnt += 1
                }
            }
            return removedCnt
        }
}
