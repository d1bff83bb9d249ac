/*
 * Data holder for the activity block of the friend widget: how many are willing, a name, a jump
 * target, an image, and reward text with its colours. Every field has a default, so any property
 * not assigned keeps its initial value.
 */
package com.alletia.meemo.appwidget.friend

import androidx.annotation.Keep

@Keep
class WidgetActivity(
        /**
         * 意愿人数
         */

        var count: Int = 0,
        /**
         * 爆料名字
         */
        var name: String = "",
        /**
         *  跳转地址
         */
        var jump: String = "",
        /**
         * 名字颜色
         */
        var nameColor: String = "#FFEBCE",
        /**
         * 图片
         */
        var img: String = "",
        /**
         * 奖励播放框
         */
        var rewardBackground: String = "",
        /**
         * 奖励名字
         */
        var rewardName: String = "",
        /**
         * 奖励名字颜色
         */
        var rewardNameColor: String = "",
        /**
         * 奖励指引
         */
        var rewardGuide: String = "",
        /**
         * 奖励指引字体颜色
         */
        var rewardGuideColor: String = ""
)
