/*
 * Holds the current user's session state as one process-wide instance, filled by parsing a
 * URI-style query string in init. init reads identity, ticket, locale and environment parameters
 * into mutable fields. It keeps the last non-empty ticket in persistent key-value storage and
 * finally initialises the network layer with the parsed environment. isUserInfoChange compares
 * identity fields of two such strings and uses the current fields when there is no old string. The
 * openId getters and getOpenId return the identifier either raw or prefixed with the area id.
 */
package com.alletia.meemo.utils

import android.net.Uri
import android.util.Log
import com.alletia.common.log.TLog
import com.alletia.meemo.utils.config.PBConfigMgr
import com.alletia.meemo.utils.net.Const
import com.alletia.meemo.utils.net.CoreNet
import com.alletia.meemo.utils.report.ReportUtil

class UserMgr private constructor() {

    companion object {
        const val KEY_OPENID: String = "openId"
        const val KEY_TICKET: String = "ticket"
        const val KEY_AREA_ID: String = "areaid"
        const val KEY_UID: String = "uid"

        const val NOT_EXIST_STR: String = "not_exist"

        const val KEY_HAS_OPENID = "has_openid"

        const val KEY_init_route = "initial_route"

        const val KEY_PATH = "path"

        const val KEY_GAME_SCENE = "game_scene"

        @JvmStatic
        fun getInstance(): UserMgr {
            return Instance.instance
        }

        private const val TAG: String = "UserMgr"

        // native缓存的ticket
        private const val cachedTicketKey = "cache_ticket_key"
    }

    val appVersion: String
        get() = "${Const.REVISION}_${Const.VERSION}"

    /**
     * Reads a stored version string and falls back to the same revision_version form that
     * appVersion builds when nothing is stored.
     */
    val hotfixAppSoVersion: String
        get() = MMKVUtil.decodeString("hotfix_app_so_version", "${Const.REVISION}_${Const.VERSION}")

    private object Instance {
        val instance = UserMgr()
    }

    var widgetType: Int = 0

    var _openid: String = ""
        set(value) {
            field = value
        }

    var uid: String = ""

    var ticket: String = ""

    var hasTicket: Boolean = false

    var region: String = ""

    var lang: String = ""

    var ipRegion: String = ""

    var loc: String = ""

    var gamePatchVer: String = ""

    var partition: String = ""

    var accountType: String = ""

    var env: Int = 0

    var timestamp: Long = 0

    var path: String = ""

    var gameScene: String = ""

    /**
     * 当前ticket是否来自native缓存
     */
    var useCachedTicket: Boolean = false

    var areaid: String = ""

    var _cnOpenId: String = "" // 专门保留带着areaid的openid
        set(value) {
            field = value
        }

    /**
     * 更新用户信息
     *
     * @param userInfo 用户信息字符串
     */
    fun init(userInfo: String) {
        // Any exception is caught and logged, so fields assigned before the failure keep their new
        // values while the later ones keep their old values.
        try {
            val uri = Uri.parse(userInfo)

            // A missing or empty openid leaves every field untouched, including the previous
            // ticket and environment.
            if (uri.getQueryParameter(KEY_OPENID).isNullOrEmpty()) {
                Log.e(TAG, "openid is null , skip init")
                return
            }

            _openid = uri.getQueryParameter(KEY_OPENID)?:""

            areaid = uri.getQueryParameter(KEY_AREA_ID)?:""
            // With areaid "3" and openid "abc" this yields "3-1-abc", and an absent areaid gives
            // "-1-abc".
            _cnOpenId = areaid +
                    "-" + 1 +
                    "-" + _openid


            uid = uri.getQueryParameter(KEY_UID)?:""

            ticket = uri.getQueryParameter(KEY_TICKET)?:""

            hasTicket = (uri.getQueryParameter(KEY_TICKET)?:"").isNotEmpty()

            // An absent game_scene or path stores the NOT_EXIST_STR marker rather than an empty
            // string.
            gameScene = uri.getQueryParameter("game_scene")?:"not_exist"
            path = uri.path?:"not_exist"

            // native侧缓存当前有效的ticket的逻辑
            useCachedTicket = false

            val nativeCachedTicket: String? =
                MMKVUtil.decodeString(cachedTicketKey, "")

            Log.i(
                TAG,
                "native cached ticket is empty ? ${nativeCachedTicket.isNullOrEmpty()}\n now ticket is empty ? ${ticket.isEmpty()} \n is same with cache ? ${ticket.isNotEmpty() && ticket == nativeCachedTicket}"
            )

            // A non-empty ticket is written to storage so that a later init without a ticket can
            // reuse it. An empty ticket is replaced from storage only when the remote config flag
            // use_cached_ticket is on.
            if (ticket.isEmpty()) {
                val pbConfigMgr = PBConfigMgr.getInstance()
                if (pbConfigMgr.optBool("use_cached_ticket", false)) {
                    ticket = MMKVUtil.decodeString(cachedTicketKey, "") ?: ""
                    // useCachedTicket becomes true only if storage held a non-empty ticket, but
                    // the report below is sent whenever the flag is on, even if nothing was found.
                    useCachedTicket = ticket.length > 0

                    // report

                    ReportUtil.reportEvent("ei", hashMapOf(
                        "name" to "use_cached_ticket_event",
                        "scence" to  "0",

                    ))
                }
            } else {
                MMKVUtil.encodeString(cachedTicketKey, ticket)
            }

            region = uri.getQueryParameter("accountregion")?:""

            // lang defaults to "zh" here and in isUserInfoChange, so an absent lang and an
            // explicit "zh" compare equal.
            lang = uri.getQueryParameter("lang")?:"zh"
            ipRegion = uri.getQueryParameter("region")?:""
            loc = uri.getQueryParameter("loc")?:""

            gamePatchVer = uri.getQueryParameter("patch_version")?:""

            partition = uri.getQueryParameter("partition")?:""

            accountType = uri.getQueryParameter("acct_type")?:""

            // A missing env becomes "2". A value that fails toInt, such as "x", leaves
            // CoreNet.ENV_RELEASE in place instead of aborting init.
            env = (uri.getQueryParameter("env") ?: "2").let {
                var result = CoreNet.ENV_RELEASE
                runCatching {
                    result = it.toInt()
                }.onFailure {
                    it.printStackTrace()
                }

                result
            }

            // Runs last, so the network layer receives the env parsed above.
            CoreNet.getInstance().init(env)
            TLog.d(TAG, "after init ${CoreNet.getInstance().envName}")

        } catch (e: Throwable) {
            e.printStackTrace()
            TLog.e(TAG, "", e)
        }
    }

    /**
     * Returns true at the first differing field among openid, uid, ticket, accountregion and lang,
     * checked in that order. Other parameters are ignored, and a parse failure yields false.
     */
    fun isUserInfoChange(oldInfo: String?, newInfo: String): Boolean {
        try {
            val oldUri = if (oldInfo != null) {
                Uri.parse(oldInfo)
            } else {
                null
            }

            // 前置变量赋值获取旧值的保留手段
            val oldOpenId = if (oldUri == null) _openid else oldUri.getQueryParameter(KEY_OPENID) ?: ""
            val oldUid = if (oldUri == null) this.uid else oldUri.getQueryParameter(KEY_UID)?:""
            val oldTicket = if (oldUri == null) this.ticket else oldUri.getQueryParameter(KEY_TICKET)?:""
            val oldRegion = if (oldUri == null) this.region else oldUri.getQueryParameter("accountregion")?:""
            val oldLang = if (oldUri == null) this.lang else oldUri.getQueryParameter("lang")?:"zh"

            val newUri = Uri.parse(newInfo)

            val newOpenId = newUri.getQueryParameter(KEY_OPENID)?:""
            if (newOpenId != oldOpenId) {
                return true
            }
            val newUid = newUri.getQueryParameter(KEY_UID)?:""
            if (newUid != oldUid) {
                return true
            }
            val newTicket = newUri.getQueryParameter(KEY_TICKET)?:""
            if (newTicket != oldTicket) {
                return true
            }
            val newRegion = newUri.getQueryParameter("accountregion")?:""
            if (newRegion != oldRegion) {
                return true
            }
            val newLang = newUri.getQueryParameter("lang")?:"zh"
            if (newLang != oldLang) {
                return true
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            TLog.e(TAG, "", e)
        }


        return false
    }

    /**
     * 是否是国际服
     */
    val isOverseasBiz: Boolean get() {
        return false
    }

    /**
     * Builds the same areaid-1-openid form as init from the given uri without touching stored
     * state. It returns null when openid is absent or empty, because isOverseasBiz is false.
     */
    fun getOpenId(uri: Uri): String? {
        val openId = uri.getQueryParameter(KEY_OPENID)
        val areaId = uri.getQueryParameter(KEY_AREA_ID)
        return if (isOverseasBiz) {
            openId
        } else if (openId.isNullOrEmpty()) {
            null
        } else {
            "$areaId-1-$openId"
        }
    }

    /**
     * Returns _cnOpenId in both areaid branches, so the result is whatever init last composed.
     */
    val openId: String get() {
        return if (isOverseasBiz) {
            _openid
        } else {
            if (!areaid.isEmpty()) {
                _cnOpenId
            } else {
                _cnOpenId
            }
        }
    }

    /**
     * Gives the openid exactly as received, without the area prefix.
     */
    val rawOpenId: String get() {
        return _openid
    }
}
