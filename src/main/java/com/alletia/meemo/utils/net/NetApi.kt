/*
 * Gathers request paths as compile-time constants. Some begin with a slash and some don't, so
 * joining them with a base URL is left to whatever code uses them.
 */
package com.alletia.meemo.utils.net

object NetApi {
    const val CLIENT_UPDATE = "config/client_version_update"//模块配置更新
    const val CLIENT_UPDATE_APP_SO = "config/client_version_update_appso"
    const val ASSETS_INFO: String = "config/get_client_framework"//动态资源包
    const val GET_CONFIG: String = "/config/clientkv"

    const val LIVE_SWITCH: String = "live/streamer/info" //直播开关
    const val QAPM_REPORT: String = "/qapm/report/send" //上报内存性能监控
    const val LIVE_SET_OPTION: String = "live/setoption"
    const val FEED_SEND: String = "/feed/sendfeed"

    const val APP_WIDGET_FRIEND: String = "widget/info"
    const val APP_WIDGET_PK: String = "widget/pkinfo"
    const val APP_WIDGET_PK_SUPPORT_LIST: String = "widget/pk_support_list"
}
