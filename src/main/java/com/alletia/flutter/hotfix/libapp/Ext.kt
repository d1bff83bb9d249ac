/*
 * Holds extra patch switches: stopDownloadAppSoWhenGameStart (default 1), includeFlutterAssets
 * (default 0) and a hotfix version string, all kept intact under shrinking by @Keep.
 */
package com.alletia.flutter.hotfix.libapp

import androidx.annotation.Keep

@Keep
class Ext {
    var stopDownloadAppSoWhenGameStart: Int = 1
    var includeFlutterAssets: Int = 0
    var hotfixAppSoVersion: String = ""

    override fun toString(): String {
        return "Ext(stopDownloadAppSoWhenGameStart=$stopDownloadAppSoWhenGameStart,includeFlutterAssets=$includeFlutterAssets,hotfixAppSoVersion=$hotfixAppSoVersion)"
    }
}
