/*
 * Network result describing a patch: whether to update or roll back, plus the file's size, URL,
 * MD5 and zip path.
 */
package com.alletia.flutter.engine

import androidx.annotation.Keep
import com.alletia.meemo.utils.net.Result

@Keep
class PatchInfo : Result() {
    // 是否需要更新
    var shouldUpdateFlag:Boolean = false
    // 是否需要回退
    var shouldRollbackFlag:Boolean = false
    // 文件大小
    var fileSize: Long = 0
    // 文件地址
    var fileUrl: String = ""
    // 文件md5
    var md5 = ""
    // 路径
    var zipPath = ""


    /**
     * Prints every field, quoting the string ones, for logging.
     */
    override fun toString(): String {
        return "PatchInfo(shouldUpdateFlag=$shouldUpdateFlag, shouldRollbackFlag=$shouldRollbackFlag, fileSize=$fileSize, fileUrl='$fileUrl', md5='$md5', zipPath='$zipPath')"
    }
}
