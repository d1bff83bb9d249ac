/*
 * isJailBroken builds its checker list on every call, choosing the mounts file by API level, and
 * returns true on the first positive. The build-tags test short-circuits the checkers, and any()
 * stops at the first checker that reports root. Both checkers only read the file system.
 */
package com.alletia.flutter_qapm.trust_fall.Rooted

import android.content.Context
import android.os.Build
import java.io.File

/**
 * Root detection: the device counts as rooted when it was built with test keys or when one of
 * the CheckApiVersion checkers picked for its API level finds root (an su binary, or a system
 * path mounted writable).
 */
object RootedCheck {
    private val SU_PATHS = arrayOf(
        "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
        "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
        "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"
    )
    private val SYSTEM_PATHS = arrayOf("/system", "/system/bin", "/system/sbin", "/system/xbin", "/vendor/bin", "/sbin", "/etc")

    @JvmStatic
    fun isJailBroken(context: Context): Boolean {
        val checkers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            listOf(SuBinaryCheck, MountsCheck("/proc/mounts"))
        } else {
            listOf(SuBinaryCheck, MountsCheck("/proc/self/mounts"))
        }
        // A null Build.TAGS counts as having no test-keys.
        return Build.TAGS?.contains("test-keys") == true || checkers.any { it.checkRooted() }
    }

    private object SuBinaryCheck : CheckApiVersion {
        /**
         * The mere existence of any listed path is enough, whatever kind of file it is.
         */
        override fun checkRooted(): Boolean = SU_PATHS.any { File(it).exists() }
    }

    /** A system path mounted read-write ("rw" among the options of its mounts line). */
    private class MountsCheck(private val mounts: String) : CheckApiVersion {
        override fun checkRooted(): Boolean {
            val lines = try {
                File(mounts).readLines()
            } catch (e: Exception) {
                // An unreadable mounts file counts as not rooted.
                return false
            }
            return lines.any { line ->
                val parts = line.split(" ")
                // The fields are device, mount point, type and options. "/dev/block/dm-0 /system
                // ext4 rw,seclabel 0 0" matches, while the same line with ro does not.
                parts.size >= 4 && parts[1] in SYSTEM_PATHS && parts[3].split(",").contains("rw")
            }
        }
    }
}
