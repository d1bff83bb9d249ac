/*
 * Carries one libapp.so patch description through the download callback: update and rollback
 * flags, remote URL, local zip and unzip paths, size, md5, signature, and an optional ext string
 * alongside an optional Ext object.
 */
package com.alletia.flutter.hotfix.libapp

import androidx.annotation.Keep

import com.alletia.meemo.utils.net.Result

@Keep
class AppSoPatchInfo : Result() {
    var shouldUpdateFlag: Boolean = false
    var shouldRollbackFlag: Boolean = false
    var fileSize: Long = 0L
    var fileUrl: String = ""
    var sign: String = ""
    var md5: String = ""
    var zipPath: String = ""
    var localZipPath: String = ""
    var localUnzipPath: String = ""
    var ext: String? = ""
    var extObj: Ext? = null

    /**
     * localZipPath and localUnzipPath are left out of this text.
     */
    override fun toString(): String {
        return "AppSoPatchInfo(shouldUpdateFlag=$shouldUpdateFlag, shouldRollbackFlag=$shouldRollbackFlag, fileSize=$fileSize, fileUrl='$fileUrl', md5='$md5', zipPath='$zipPath', sign=$sign, ext=$ext, extObj=$extObj)"
    }

}
