/*
 * Sends APM events to /qapm/report/send through CoreNet. report builds an APMReq from a scene,
 * business params and a common map merged with current user and device info. It posts the request
 * with a callback that only logs the returned code and message. Anything thrown while building or
 * posting is caught and logged.
 */
package com.alletia.meemo.utils.report

import android.os.Build
import com.alletia.common.log.TLog
import com.alletia.meemo.utils.UserMgr
import com.alletia.meemo.utils.net.CoreNet
import com.alletia.meemo.utils.net.INetCallback
import com.tencent.lolm.PrivacyUtils

object QAPMReport {

    const val TAG = "QAPMReport"

    val common = mutableMapOf<String, String>()

    /**
     * Rebuilt from UserMgr and Build on every read, so values reflect the moment of the call. A
     * null device model becomes an empty string.
     */
    val userDeviceInfo: HashMap<String, String>
        get() {
            return hashMapOf(
                "region" to UserMgr.getInstance().region,
                "lang" to UserMgr.getInstance().lang,
                "sdk_version" to UserMgr.getInstance().appVersion,
                "openid" to UserMgr.getInstance().openId,
                "device" to (PrivacyUtils.getModel()?:""),
                "manu" to (Build.BRAND?:""),
                "os" to Build.VERSION.SDK_INT.toString()
            )
        }

    /**
     * Entries from userDeviceInfo are written into the passed common map, replacing equal keys.
     */
    fun report(scene: Int, bizParam: Map<String, String>, common: HashMap<String, String> = hashMapOf()) {
        try {
            val req = APMReq()
            req.scene = scene

            // Move a "from" value to "s_from" when "s_from" is absent
            val finalParams = if (bizParam[APMParam.S_FROM] == null && bizParam["from"] != null) {
                // A HashMap argument is changed in place, so the caller's own map loses "from" and
                // gains "s_from". Any other map is copied first.
                val newMutableParams = if (bizParam is HashMap) {
                    bizParam
                } else {
                    bizParam.toMap(HashMap(bizParam.size))
                }
                newMutableParams[APMParam.S_FROM] = newMutableParams["from"]!!
                newMutableParams.remove("from")
                newMutableParams
            } else {
                bizParam
            }
            req.param = finalParams
            // The default common argument is a new map on each call, so device info never builds
            // up across calls.
            common.putAll(userDeviceInfo)
            req.common = common
            report(req)
            if (UserMgr.getInstance().env == CoreNet.ENV_DEV) TLog.d(TAG, "eventName: ${req.param["name"]}")
        } catch (e: Throwable) {
            TLog.e(TAG, "report error", e)
        }
    }

    private fun report(req: APMReq) {
        CoreNet.getInstance().post("/qapm/report/send", req, object :
            INetCallback<APMReply> {
            override fun onResult(code: Int, msg: String, data: APMReply?) {
                TLog.d(TAG, "code: $code msg: $msg")
            }
        })
    }
}
