/*
 * Receives patch download progress, success with its patch info, or a failure code and message.
 */
package com.alletia.flutter.hotfix.libapp

interface OnAppSoPatchCallback {
    fun onSuccess(assets: AppSoPatchInfo, msg: String)

    fun onFailed(code: Int, msg: String)

    fun onProgress(downloaded: Int, total: Long)
}
