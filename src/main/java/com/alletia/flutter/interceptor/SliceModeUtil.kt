/*
 * Compares a file's MD5 with an expected hash and reports a launch-check failure event on any
 * mismatch or missing file.
 */
package com.alletia.flutter.interceptor

import com.alletia.common.log.TLog
import com.alletia.meemo.utils.FileUtil
import com.alletia.meemo.utils.report.ReportUtil
import java.io.File

object SliceModeUtil {

    fun checkMd5Match(srcFile: File, md5: String): Boolean {
        // A missing file is logged as "file_not_exist". A null hash from FileUtil becomes an empty
        // string, so it is never equal to a non-empty expected hash.
        val fileMd5 = if (srcFile.exists()) (FileUtil.getFileMd5(srcFile) ?: "") else "file_not_exist"
        // A file that does not exist never matches, whatever hash is expected.
        val isMatchMd5 = srcFile.exists() && fileMd5 == md5
        if (!isMatchMd5) {
            TLog.e("SMInterceptor", "checkMd5Match mismatch srcFile:$srcFile fileMd5:$fileMd5 isMatchMd5:$isMatchMd5")
            ReportUtil.reportEvent("ei", hashMapOf(
                    "name" to "check_launch_failed",
                    "desc" to hashMapOf(
                            "reason" to (srcFile.path + "_md5_mismatch"),
                            "file_md5" to fileMd5,
                            "match_md5" to md5
                    ).toString()
            ))
        }
        return isMatchMd5
    }
}
