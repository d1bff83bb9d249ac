/*
 * Data model for the PK feature: the request, match info, players with their popularity, round
 * details, the type and status enums, and the widget and support-list replies. @Keep holds names
 * stable under shrinking. The enums map JSON codes "0" to "4" to constants through
 * @SerializedName.
 */
package com.alletia.meemo.appwidget.pk

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName
import com.alletia.meemo.appwidget.base.BaseWidgetReply

/**
 * Serves only as an enclosing namespace for the nested model classes.
 */
public class PK {

    //请求对战信息
    @Keep
    public class PKWidgetRequest(
        var targetId: String? = "",
        var md5: String = ""
    ) {

    }

    /**
     * Has no fields, so it carries no request parameters.
     */
    @Keep
    public class PKSupportListRequest

    @Keep
    public class PKInfo {
        /**
         * Null when absent; the vs widget reads pkStatus through this property.
         */
        var pkRound: PKRound? = null
        var pkPopularity: List<PKPopularity>? = null
        var jump: String? = ""
    }

    @Keep
    public class PKPlayer {
        var selected: Boolean = false
        var uid: String = ""
        var openid: String = ""
        var avatar: String = ""
        var nickname: String = ""
    }

    @Keep
    public class PKPopularity {
        var popularity: Long = 0
        /**
         * Reading player before it is assigned throws UninitializedPropertyAccessException, for
         * example after parsing JSON that lacks it.
         */
        lateinit var player: PKPlayer
    }

    @Keep
    public class PKRound {
        var round: Int = 0
        var pkType: PKType = PKType.PK_TYPE_UNSPECIFIED
        /**
         * Defaults to PREPARE rather than UNSPECIFIED when no status is assigned.
         */
        var pkStatus: PKStatus = PKStatus.PK_STATUS_PREPARE
        var startTime: Long = 0
        var endTime: Long = 0
        var signUpStartTime: Long = 0
        var signUpEndTime: Long = 0
        var giftBackground: String = ""
        var teamStat: String = ""
    }

    @Keep
    public enum class PKType {
        @SerializedName("0")
        PK_TYPE_UNSPECIFIED, //未知类型
        @SerializedName("1")
        PK_TYPE_1V1,
        @SerializedName("2")
        PK_TYPE_4V4
    }

    @Keep
    public enum class PKStatus {
        @SerializedName("0")
        PK_STATUS_UNSPECIFIED, //未知阶段
        @SerializedName("1")
        PK_STATUS_PREPARE, //准备阶段
        @SerializedName("2")
        PK_STATUS_SIGN_UP, //报名阶段
        @SerializedName("3")
        PK_STATUS_IN_PROGRESS, //比赛阶段
        @SerializedName("4")
        PK_STATUS_DONE //已结束
    }

    @Keep
    class PKWidgetReply : BaseWidgetReply() {
        /**
         * If this is null, the widget's status lookup yields null.
         */
        var pkInfo: PKInfo? = null
    }

    @Keep
    public class PKSupportListReply : BaseWidgetReply() {
        var pkPlayer: List<PKPlayer>? = null
    }

}
