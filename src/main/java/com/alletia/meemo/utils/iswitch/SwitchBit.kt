/*
 * Lists the switches; each constant's ordinal is its bit position in BitSetSwitch, and status is
 * its default, mutable at runtime. Reordering entries changes which config bit controls which
 * switch.
 */
package com.alletia.meemo.utils.iswitch

enum class SwitchBit(var status: Boolean) {
    PREHANDLE_FLUTTER_DESTROTY(true),
    INSTALLED_WIDGET(false),
    GET_ASSETS_INFO(false),//是否启动动态资源下载
    NET_METRICS(false),//是否上报网络请求时长统计
    LAUNCH_SDK_START(false),//sdk启动时机
    LAUNCH_SDK(false),//是否启动sdk
    SNS_ON_CREATE(false),
    SNS_ACTIVITY(false),
    ENABLE_NATIVE_QAPM(true);//内存性能监控

    override fun toString(): String {
        return String.format("$name(status=%s)", status)
    }
}
