/*
 * Holds the config key names and their defaults. Keys are the string constants, and the matching
 * *_VALUE or *_DEFAULT_VALUE ints are the defaults. HotfixAppSoUtil reads the include-assets key
 * as an int, where 1 means the patch must contain flutter_assets. It also stores the zip MD5 and
 * the apply-new and apply-revoke flags under keys from here.
 */
package com.alletia.flutter.im

object ConstKey {
    const val TAG: String = "ConstKey"
    /**
     * 包含内置资源
     */
    const val CONFIG_ARG_HOTFIX_APP_SO_INCLUDE_FLUTTER_ASSETS_KEY: String = "hotfixAppSoIncludeFlutterAssets"

    /**
     * 下载完补丁包校验的md5key
     */
    const val CONFIG_ARG_HOTFIX_APP_SO_ZIP_MD5_KEY: String = "hotfixAppSoZipMD5"

    /**
     * 是否开启泄露
     */
    const val CONFIG_ARG_LEAK_VM: String = "dartVmLeakSwitch"
    /**
     * Default for the leak switch key above.
     */
    const val CONFIG_ARG_LEAK_VM_VALUE: Int = 0

    /**
     * 申请撤销补丁的标记key
     */
    const val CONFIG_ARG_APPLY_REVOKE_APP_SO_TAG: String = "hotfixAppSoApplyRevokePatchTag"

    /**
     * Written together with the revoke flag by setApplyRevokePatchTag, with a null md5 stored as
     * an empty string.
     */
    const val CONFIG_ARG_APPLY_REVOKE_APP_SO_MD5: String = "hotfixAppSoApplyRevokePatchMD5"

    /**
     * 申请使用新补丁包的标记key
     */
    const val CONFIG_ARG_APPLY_NEW_APP_SO_TAG: String = "hotfixAppSoApplyNewPatchTag"


    /**
     * 是否分离资源
     */
    const val CONFIG_ARG_SEPARATE_ASSETS: String = "separateAssets"
    /**
     * Default for separateAssets.
     */
    const val CONFIG_ARG_SEPARATE_ASSETS_VALUE: Int = 0


    /**
     * 是否分离so库
     */

    const val CONFIG_ARG_SEPARATE_SO: String = "separateSo"
    /**
     * Default for separateSo.
     */
    const val CONFIG_ARG_SEPARATE_SO_VALUE: Int = 0


    /**
     * 分包md5的key
     */
    const val CONFIG_ARG_SEPARATE_MD5: String = "subPackageMD5"


    /**
     * 重试下载多少次
     */
    const val CONFIG_ARG_RETRY_DOWNLOAD_MAX_COUNT: String = "retryDownloadMaxCount"
    /**
     * Default of 5 for the general download retry limit.
     */
    const val CONFIG_ARG_RETRY_DOWNLOAD_MAX_COUNT_VALUE: Int = 5


    //房间预下载支持的资源包数量
    const val CONFIG_ARG_PRE_DOWNLOAD_MAX_COUNT: String = "preDownloadMaxCount"
    /**
     * Default of 10 for preDownloadMaxCount.
     */
    const val CONFIG_ARG_PRE_DOWNLOAD_MAX_COUNT_VALUE: Int = 10


    /**
     * 房间预下载的资源包key
     */
    const val CONFIG_ARG_PRE_DOWNLOAD_SUB_PACKAGE: String = "preDownloadSubPackage"
    const val CONFIG_ARG_PRE_DOWNLOAD_SUB_PACKAGE_VALUE: Int = 1 //1开启，0关闭

    /**
     * 是否启动后关闭所有下载（默认关闭）
     */
    const val CONFIG_ARG_STOP_DOWNLOAD_WHEN_GAME_START: String = "stopDownloadWhenGameStart"
    const val CONFIG_ARG_STOP_DOWNLOAD_WHEN_GAME_START_VALUE: Int = 0 //1开启，0关闭

    /**
     * 是否退出房间后关闭所有下载（默认关闭）
     */
    const val CONFIG_ARG_STOP_DOWNLOAD_WHEN_USER_CLOSE: String = "stopDownloadWhenUserClose"
    const val CONFIG_ARG_STOP_DOWNLOAD_WHEN_USER_CLOSE_VALUE: Int = 0 //1开启，0关闭

    /**
     * 是否曾经启动过游戏
     */

    const val CONFIG_ARG_HAS_LAUNCH_CLUB_KEY: String = "hasLaunchClub"

    /**
     * 重试下载补丁包次数最大值
     */
    const val CONFIG_ARG_RETRY_DOWNLOAD_APP_SO_PATCH_MAX_COUNT_KEY: String = "retryDownloadAppSoPatchMaxCount"

    /**
     * 重试下载补丁包次数
     */
    const val CONFIG_ARG_RETRY_DOWNLOAD_APP_SO_PATCH__MAX_COUNT_DEFAULT_VALUE: Int = 5

    /**
     * 游戏启动时是否停止下载补丁包
     */
    const val CONFIG_ARG_STOP_DOWNLOAD_APP_SO_WHEN_GAME_START_KEY: String = "stopDownloadAppSoWhenGameStart"
    /**
     * Default 1, so downloads stop at game start unless config turns it off; the general
     * stop-download switch above defaults to 0.
     */
    const val CONFIG_ARG_STOP_DOWNLOAD_APP_SO_WHEN_GAME_START_DEFAULT_VALUE: Int = 1 //1开启，0关闭
}
