/*
 * Holds switches that EngineResMgr reads from assetsInfo.extObj; @Keep keeps its members from
 * being stripped or renamed during shrinking.
 */
package com.alletia.flutter.engine

import androidx.annotation.Keep

@Keep
class Ext {
  /**
   * Only exactly 1 enables leaking; 0 or 2 both mean no leak.
   */
  var dartVmLeakSwitch = 0    //是否leak 1为leak 其他为不leak
  var preDownloadSubPackage = 1  //是否启用顺序预加载
  var preDownloadMaxCount = 10   //分包最大下载数量
  var retryDownloadMaxCount = 5  //重试下载的最大次数
  var stopDownloadWhenGameStart = 0 //开始游戏时暂停下载
  var stopDownloadWhenUserClose = 0 //用户关闭强更暂停下载
  /**
   * EngineResMgr loads both snapshot files from localAssetsPath only when this is 1.
   */
  var separateSo = 0 //开启引擎独立rodata功能
  /**
   * EngineResMgr uses localAssetsPath/flutter_assets only when this is 1.
   */
  var separateAssets = 0 //开启引擎独立assets功能


  override fun toString(): String {
    return "Ext(dartVmLeakSwitch=$dartVmLeakSwitch," +
        "preDownloadSubPackage=$preDownloadSubPackage," +
        "preDownloadMaxCount=$preDownloadMaxCount," +
        "retryDownloadMaxCount=$retryDownloadMaxCount," +
        "stopDownloadWhenGameStart=$stopDownloadWhenGameStart," +
        "stopDownloadWhenUserClose=$stopDownloadWhenUserClose," +
        "separateSo=$separateSo,"+
        "separateAssets=$separateAssets)"

  }



}
