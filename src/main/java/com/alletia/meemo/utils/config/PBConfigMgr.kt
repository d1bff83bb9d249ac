/*
 * Keeps a server-delivered string key-value config and answers typed lookups from it. getConfig
 * answers from the in-memory reply, optionally from the MMKV copy, or else posts to
 * /config/clientkv. An accepted reply is stored as JSON under an environment-specific key,
 * together with its md5. The lookups (get and the opt helpers) read only cacheReply, loading it
 * from MMKV on demand. They fall back to the caller's default when a key is missing or cannot be
 * parsed. The network callback writes both remoteReply and cacheReply, so lookups made afterwards
 * see the fetched values.
 */
package com.alletia.meemo.utils.config

import com.google.gson.Gson
import com.alletia.common.log.TLog
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.UserMgr
import com.alletia.meemo.utils.iswitch.BitSetSwitch
import com.alletia.meemo.utils.iswitch.SwitchBit
import com.alletia.meemo.utils.net.CoreNet
import com.alletia.meemo.utils.net.INetCallback
import com.alletia.meemo.utils.report.ReportUtil

class PBConfigMgr private constructor() {

    companion object {
        const val TAG = "PBConfigMgr"
        const val KEY_PB_CONFIG_MD5 = "pb_config_md5"
        const val KEY_PB_CONFIG_PREFIX = "pb_config_key_"
        @JvmStatic
        fun getInstance() = Instance.instance

        const val KEY_IS_SUPPORT_ORIENTATION = "isSupportOrientation"  // 是否支持切换横竖屏
        const val KEY_LAST_SHOW_MODE = "lastShowMode"

        const val KEY_WIDGET_REQ_STAT = "widget_net_req_stat"  // 服务端自定义Widget2拉去素材触发拉去比例控制
        const val KEY_NATIVE_UNIVERSAL_CNF = "native_universal_cnf" // 所有的开关通过一个字段控制，以bitset存取多个bool
        const val KEY_RETRY_NET_REQ = "retry_net_req" // 普通请求的网络重试
        const val KEY_RETRY_NET_REQ_TIMES = "retry_net_req_times" // 重试次数
        const val KEY_RETRY_NET_REQ_DELAY = "retry_net_req_delay" // 重试的间隔
        const val KEY_FORCE_LS_ROUTES = "force_ls_routes" //强制横屏的路由
        const val KEY_FORCE_LS_EXCEPT_MAIN_PAGE = "force_ls_except_main_page" //除了首页强制横屏之外的其他路由
        const val KEY_CUSTOM_WAKELOCK = "widget_req_wakelock" // 整个定制请求过程是否用wakelock保活
        const val KEY_RETRY_START_FS_DELAY = "retry_fs_delay" // 重试时延
        const val KEY_ROTATE_PORTRAIT_DEVICE = "rotate_portrait_device" //需旋转竖屏适配的设备列表
        const val KEY_FORCE_REQUEST_CONFIG = "force_req_config" //打开应用首页强制请求pb配置
        const val KEY_WORKER_FIRST = "worker_first"
        const val MEEMO_LIBRARY_INJECTOR = "meemo_library_injector" //是否使用library进行反射
        const val KEY_REPORT_AUTH_CHANGE = "report_auth_change" // 是否上报权限变更
        const val KEY_NATIVE_PERF_REPORT = "native_perf" //上报性能指标
        const val KEY_NO_EVENT = "no_event"
        const val KEY_REPORT_INSTALLED_WIDGET = "report_installed_widget"
        const val KEY_MANUAL_DEFAULT_PORTRAIT = "is_manual_default_portrait"
        const val SWITCH_TYPE_VERTICAL_SCREEN = "switch_type_vertical_screen" //是否使用竖屏

        const val CFG_PRE_LAUNCH = "pre_launch" //是否预启动动态化进程
        const val CFG_REQ_CFG_FIRST = "req_cfg_first" //是否先请求动态化config


        const val KEY_R_NOTIFY_AD_RET = "r_notify_ad_ret" //是否开启透传参数方式

        const val MODE_LANDSCAPE = 0  //横向
        const val MODE_PORTRAIT = 1//纵向
    }

    /**
     * Holder object that creates the single instance when getInstance first touches it.
     */
    private object Instance {
        val instance = PBConfigMgr()
    }

    /**
     * Last reply accepted from the network; getConfig's fast path uses it only while its kv is
     * non-empty.
     */
    private var remoteReply: PBConfigProtocol.ClientKVReply? = null
    /**
     * Reply that every lookup reads; it is filled from MMKV by get or getConfig, or overwritten by
     * each accepted network reply.
     */
    private var cacheReply: PBConfigProtocol.ClientKVReply? = null

    /**
     * The cache key varies with the network environment, e.g. an envName of test gives
     * pb_config_key_test, so each environment keeps its own cached config.
     */
    fun getMMKVKey(): String {
        return KEY_PB_CONFIG_PREFIX + CoreNet.getInstance().envName
    }

    /**
     * Answers 0 with the config map, or -1 with the cached or an empty map on failure; on a memory
     * hit the callback runs before this returns, otherwise from CoreNet's result callback.
     */
    fun getConfig(
        req: PBConfigProtocol.ClientKVReq, callback: ConfigCallback?,
        forceRequest:Boolean = false,userLocalCache: Boolean = false) {
        /* 如果forceRequest是false优先使用内存缓存，userLocalCache时再走MMKV的缓存 */
        if(!forceRequest){
          // A non-empty in-memory network reply is served even when userLocalCache is set.
          if(remoteReply?.kv?.isNotEmpty()==true){
              callback?.onConfigGet(0,remoteReply!!.kv!!)
              return
          }
            if(userLocalCache) {
                // MMKV is read only while no reply is held, so a failed read is retried on the
                // next call.
                cacheReply = cacheReply ?: readCache()
                if (cacheReply?.kv?.isNotEmpty() == true) {
                    callback?.onConfigGet(0, cacheReply!!.kv!!)
                    return
                }
            }
        }

        /* 走网络请求 */
        val md5 = MMKVUtil.decodeString(KEY_PB_CONFIG_MD5, "")
        // Sends the md5 of the last stored reply and overwrites whatever md5 the caller put in
        // req.
        req.md5 = md5
        CoreNet.getInstance()
            .post(
                "/config/clientkv",
                req,
                object : INetCallback<PBConfigProtocol.ClientKVReply> {
                    override fun onResult(
                        code: Int,
                        msg: String,
                        data: PBConfigProtocol.ClientKVReply?
                    ) {
                        TLog.d(TAG, "get pb config:$code msg:$msg key:${getMMKVKey()} data=${data?.kv?.size}")
                        // With a null callback the reply is dropped: nothing is written to MMKV
                        // and neither memory field changes.
                        if (callback != null) {
                            if(code ==0&&data!=null&&data.kv!=null){
                                // An empty kv whose md5 differs from the one sent is reported as
                                // pb_config_err_empty; an empty kv with a matching md5 is not
                                // reported and falls back to the cache below.
                                if(md5 != data.md5 && (data.kv == null || data.kv?.isEmpty() == true)){
                                    //此处埋点告警
                                    try{
                                        val desc = HashMap<String,String>()
                                        desc["req_md5"] = md5 ?: ""
                                        desc["resp_md5"] = data.md5
                                        desc["is_native"] = "1"
                                        val params = HashMap<String,String>()
                                        params["name"] = "pb_config_err_empty"
                                        params["openid"] = UserMgr.getInstance().openId
                                        params["desc"] = desc.toString()
                                        ReportUtil.reportEvent("ei",params)
                                    }catch (e: Throwable){
                                        TLog.e(TAG, "reportEvent error e=$e")
                                    }
                                }
                                if (data.kv?.isNotEmpty() == true) {
                                    try {
                                     // The whole reply, md5 included, is stored as JSON so
                                     // readCache can rebuild the same type; the md5 is written
                                     // only if the config write did not throw.
                                     val dataContent =  Gson().toJson(data)
                                        MMKVUtil.encodeString(getMMKVKey(), dataContent)
                                        MMKVUtil.encodeString(KEY_PB_CONFIG_MD5, data.md5)
                                    }catch (e: Throwable){
                                        TLog.e(TAG, "get pb config encode e:$e")
                                    }
                                } else {
                                    // 返回数据为空时沿用本地缓存的配置
                                    val cacheReply = readCache()
                                    if (cacheReply != null) {
                                        data.kv = cacheReply.kv
                                    }
                                }
                                // Both fields take this reply even when its kv stayed empty; in
                                // that case the next non-forced getConfig skips the fast path and
                                // goes to the cache or the network again.
                                remoteReply = data
                                cacheReply = data
                                callback.onConfigGet(0, data.kv!!)
                            }else {
                                // Failure leaves both memory fields untouched and answers -1 with
                                // whatever MMKV holds for this environment.
                                TLog.e(TAG, "resp failed and use cache data")
                                callback.onConfigGet(
                                    -1,
                                    readCache()?.kv ?: emptyMap<String, String>()
                                )
                            }
                        }
                    }

                }
            )
    }

    /**
     * Example: a stored "1500" yields 1500, while "1.5" fails toLong and, like a missing key,
     * yields def.
     */
    fun optLong(key: String, def: Long): Long {
        try {
            val v = get(key)
            return if (v != null) {
                v.toLong()
            } else {
                def
            }
        } catch (e: Throwable) {
            TLog.e(TAG, "optLong e:$e")
            return def
        }
    }

    /**
     * Same rules as optLong; a value outside Int range, such as "3000000000", also fails parsing
     * and gives def.
     */
    fun optInt(key: String, def: Int): Int {
        return try {
            val v = get(key)
            if (v != null) {
                v.toInt()
            } else {
                def
            }
        } catch (e: Throwable) {
            TLog.e(TAG, "optInt e:$e")
            def
        }
    }

    fun optDouble(key: String, def: Double): Double {
        return try {
            val v = get(key)
            if (v != null) {
                v.toDouble()
            } else {
                def
            }
        } catch (e: Throwable) {
            TLog.e(TAG, "optInt e:$e")
            def
        }
    }
    /**
     * Only the exact strings "1" and "true" count as true; any other present value, e.g. "TRUE" or
     * "0", gives false rather than def.
     */
    @Deprecated("使用枚举参数版本，所有开关通过一个int实现")
    fun optBool(key: String, def: Boolean): Boolean {
        try {
            val v = get(key)
            return if (v != null) {
                v == "1" || v == "true"
            } else {
                def
            }
        } catch (e: Throwable) {
            TLog.e(TAG, "optBool e:$e")
            return def
        }
    }

    /**
     * 使用方法：设置开关位为0或者1 ->Server为通过bitset方式设置值，端上只消费
     * @param switch 开关位，SwitchBit中的一个，代表业务场景
     * @return 返回值指定开关状态 true为开，false为关
     */
    fun optBool(switch: SwitchBit): Boolean {
        // The shared bitset switch is refreshed from native_universal_cnf (empty when absent) on
        // every call, so each answer reflects the current cacheReply.
        BitSetSwitch.UniversalBitSwitch.update(optString(KEY_NATIVE_UNIVERSAL_CNF,""))
        return BitSetSwitch.UniversalBitSwitch.isOn(switch)
    }

    fun optString(key: String, def: String): String {
        try {
            val v = get(key)
            // Only a missing key gives def; a stored empty string is returned as it is.
            return v ?: def
        } catch (e: Throwable) {
            TLog.e(TAG, "optString e:$e")
            return def
        }
    }

    fun get(key: String): String? {
        var ret: String? = null
        // Only cacheReply is consulted, never remoteReply; while it is null or empty, every call
        // re-reads and re-parses MMKV.
        if (cacheReply?.kv?.isNotEmpty() == true) {
            ret = cacheReply?.kv?.get(key)
        } else {
            cacheReply = readCache()
            ret = cacheReply?.kv?.get(key)
        }
        return ret
    }

    /**
     * Returns null when nothing is stored under the environment key or the stored JSON fails to
     * parse.
     */
    private fun readCache(): PBConfigProtocol.ClientKVReply? {
        var cacheData = MMKVUtil.decodeString(getMMKVKey(), "")
        if (cacheData.isNullOrEmpty()) {
            return null
        } else {
            try {
                return Gson().fromJson(cacheData, PBConfigProtocol.ClientKVReply::class.java)
            } catch (e: Throwable) {
                TLog.e(TAG, "readCache fromJson e:$e")
                return null
            }
        }
    }
}
