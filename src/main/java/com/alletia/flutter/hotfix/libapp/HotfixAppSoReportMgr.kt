/*
 * Sends hotfix patch telemetry as "ei" events through ReportUtil, with one function per stage:
 * applying, processing, fetching from the patch API, downloading and unzipping. Each function
 * first checks its own PBConfigMgr switch and returns early when it is off. It then sends a map
 * holding a fixed event name, the code as a string where one is given, and the caller's desc,
 * duration and extra strings unchanged.
 */
package com.alletia.flutter.hotfix.libapp

import com.alletia.common.log.TLog
import com.alletia.meemo.utils.config.PBConfigMgr
import com.alletia.meemo.utils.report.ReportUtil

class HotfixAppSoReportMgr {
    companion object {
        private const val TAG = "HotfixAppSoReportMgr"
        /**
         * These two values are both the msg strings that HotfixAppSoMgr compares and the desc sent
         * with apply reports.
         */
        const val NEW_PATCH_TYPE_UPGRADE = "new_patch"
        const val NEW_PATCH_TYPE_REVOKE = "revoke_patch"

        /**
         * HotfixAppSoMgr calls this on a start after a patch was applied or revoked; md5 is sent
         * as extra.
         */
        fun reportApplyPatchEvent(desc: String, md5: String) {
            TLog.d(TAG, "report apply patch event")
            val config = PBConfigMgr.getInstance()
            if (!config.optBool("report_hotfix_app_so_apply_patch", true)) {
                TLog.d(TAG, "ignore report apply patch event")
                return
            }
            ReportUtil.reportEvent(
                "ei", mapOf(
                    "name" to "hotfix_app_so_apply_patch",
                    "desc" to desc,
                    "extra" to md5
                )
            )
        }

        fun reportProcessPatchEvent(code: Int, desc: String, extra: String) {
            val config = PBConfigMgr.getInstance()
            // Unlike the other switches, this one defaults to false, so process reports are sent
            // only when config turns them on.
            if (!config.optBool("report_hotfix_app_so_process_patch", false)) {
                TLog.d(TAG, "ignore report process patch event")
                return
            }
            ReportUtil.reportEvent(
                "ei", mapOf(
                    "name" to "hotfix_app_so_process_result",
                    "code" to code.toString(),
                    "desc" to desc,
                    "extra" to extra
                )
            )
        }

        /**
         * duration arrives as a string and is forwarded as is; only code is converted with
         * toString.
         */
        fun reportAppSoApiEvent(code: Int, desc: String, duration: String, extra: String) {
            TLog.d(TAG, "report get api event")
            val config = PBConfigMgr.getInstance()
            if (!config.optBool("report_hotfix_app_so_get_api", true)) {
                TLog.d(TAG, "ignore report get api event")
                return
            }
            ReportUtil.reportEvent(
                "ei", mapOf(
                    "name" to "hotfix_app_so_get_patch_api_result",
                    "duration" to duration,
                    "code" to code.toString(),
                    "desc" to desc,
                    "extra" to extra
                )
            )
        }

        /**
         * Same map shape as the API report, under its own switch and event name.
         */
        fun reportDownload(code: Int, desc: String, duration: String, extra: String) {
            TLog.d(TAG, "report download patch event")
            val config = PBConfigMgr.getInstance()
            if (!config.optBool("report_hotfix_app_so_download", true)) {
                TLog.d(TAG, "ignore report download event")
                return
            }
            ReportUtil.reportEvent(
                "ei", mapOf(
                    "name" to "hotfix_app_so_download_result",
                    "duration" to duration,
                    "code" to code.toString(),
                    "desc" to desc,
                    "extra" to extra
                )
            )
        }

        /**
         * Same shape again; its switch defaults to true, so unzip reports go out unless config
         * disables them.
         */
        fun reportUnzip(code: Int, desc: String, duration: String, extra: String) {
            TLog.d(TAG, "report unzip patch event")
            val config = PBConfigMgr.getInstance()
            if (!config.optBool("report_hotfix_app_so_unzip", true)) {
                TLog.d(TAG, "ignore report unzip event")
                return
            }
            ReportUtil.reportEvent(
                "ei", mapOf(
                    "name" to "hotfix_app_so_unzip",
                    "duration" to duration,
                    "code" to code.toString(),
                    "desc" to desc,
                    "extra" to extra
                )
            )
        }
    }
}
