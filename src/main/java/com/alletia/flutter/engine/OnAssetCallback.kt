/*
 * Reports asset assembly results: success with info, failure code and message, or progress.
 */
package com.alletia.flutter.engine

interface OnAssetCallback {
    // 组装成功(成功可能是进程已加载所需资源，也可能是进程需要合并资源，或者加载一个新的资源)
    fun onSuccess(assets: AssetsInfo)
    // 组装失败
    fun onFailed(code: Int, msg: String)
    // 进度更新
    fun onProgress(downloaded: Int, total: Int)
}
