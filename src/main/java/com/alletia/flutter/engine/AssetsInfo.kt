/*
 * A keep-annotated mutable holder that extends Result and describes an asset archive: its remote
 * URL, size and md5, the local zip and extracted paths, and ext data both as a string and as an
 * Ext object. toString prints every field.
 */
package com.alletia.flutter.engine

import androidx.annotation.Keep

import com.alletia.meemo.utils.net.Result

@Keep
class AssetsInfo : Result() {

    var fileUrl: String? = null

    var fileSize: Int = 0

    var md5: String? = null

    var localZipPath: String? = null

    var localAssetsPath: String? = null

    var ext: String? = null

    var extObj: Ext? = null

    override fun toString(): String {
        return "AssetsInfo(fileUrl=$fileUrl, fileSize=$fileSize, md5=$md5, localZipPath=$localZipPath, localAssetsPath=$localAssetsPath, ext=$ext, extObj=$extObj)"
    }
}
