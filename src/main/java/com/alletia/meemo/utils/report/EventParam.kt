/*
 * String keys for event report parameter maps. Each constant's value is the exact key sent.
 */
package com.alletia.meemo.utils.report

object EventParam {
    const val OPEN_ID = "openid"
    const val ENV = "env"
    /**
     * QAPMReport.report renames this key to s_from when s_from is absent from the business params.
     */
    const val FROM = "from"
    const val CHANNEL = "channel"
    const val TIME = "time"
    const val CODE = "code"
    const val DESC = "desc"
    const val EXTRA = "extra"
    const val THIRD_CODE = "third_code"
    const val NAME = "name"
    const val SIZE = "size"
    const val ROLE_ID = "role_id"
    const val TDM_ACCOUNT_TYPE = "tdm_account_type"
    const val GAME_OPEN_ID = "game_openid"
    const val AREAID = "areaid"
    const val ID = "id"
    const val PKG_ID = "pkg_id"
    const val SCENE = "scence"
    const val DURATION = "duration"
    const val TYPE = "type"
    const val SDK_VERSION = "sdk_version"
    const val LONG_STR = "long_str"
    const val HOTFIX_APP_SO_VERSION = "hotfix_app_so_version"
}
