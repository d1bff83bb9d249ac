/*
 * Wraps the MSDK friend API for sharing: construction loads the native core library, and `init`
 * initializes the platform with an activity once, then registers a delivery observer. The `init`
 * flag records whether initialization succeeded, and `destroy` clears it, unregisters the observer
 * and releases the activity, so a later `init` runs again. Each share method builds one
 * `MSDKFriendReqInfo` and hands it to `MSDKFriend`. Delivery results arrive later in the observer,
 * which only logs them.
 */
package com.alletia.meemo.plugins.msdk_share

import android.app.Activity
import android.util.Log
import com.google.gson.Gson
import com.tencent.gcloud.msdk.api.MSDKPlatform
import com.tencent.gcloud.msdk.api.friend.MSDKFriend
import com.tencent.gcloud.msdk.api.friend.MSDKFriendObserver
import com.tencent.gcloud.msdk.api.friend.MSDKFriendReqInfo
import com.tencent.gcloud.msdk.api.friend.MSDKFriendRet
import com.tencent.gcloud.msdk.api.MSDKRet

class FlutterMSDKShareImpl {

    companion object {
        private const val TAG = "FlutterMSDKShareImpl"
        const val QQ = "QQ"
        const val WECHAT = "WeChat"
    }

    /**
     * True only after `MSDKPlatform.initialize` returned without throwing; it stops repeat
     * initialization and makes `destroy` a no-op otherwise.
     */
    var init = false

    init {
        try {
            // Runs on every construction; a failed load is printed and swallowed, so construction
            // itself does not fail.
            System.loadLibrary("MSDKCore")
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    fun init(activity: Activity) {
        if (init) {
            Log.d(TAG, "msdk inited")
            return
        }
        try {
            // If this throws, `init` stays false, so the next call tries again.
            MSDKPlatform.initialize(activity)
            init = true
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        // Registration sits outside the try, so it runs on every call that gets past the guard.
        MSDKFriend.setFriendObserver(object : MSDKFriendObserver {
            override fun onQueryFriendNotify(ret: MSDKFriendRet?) {

            }

            override fun onDeliverMessageNotify(ret: MSDKRet?) {
                // IDs 211, 212 and 214 get readable tags; any other ID keeps the `ret.toString()`
                // text, which is "null" when `ret` is null.
                var methodTag = ret.toString()
                if (ret?.methodNameID == 211) {
                    methodTag = "Share"
                } else if (ret?.methodNameID == 212) {
                    methodTag = "SendMessage"
                } else if (ret?.methodNameID == 214) {
                    methodTag = "AddFriend"
                }
                Log.d(TAG, "methodTag:$methodTag $ret")
            }

        })
    }

    fun destroy() {
        if (init) {
            // The flag is reset before release, so a later `init` re-initializes with whatever
            // activity it is given.
            init = false
            MSDKFriend.setFriendObserver(null)
            MSDKPlatform.releaseActivity()
        }
    }

    fun share(
        link: String,
        channel: String,
        title: String? = "",
        desc: String? = "",
        thumbnail: String? = "",
        type: Int = -1,
        moment: Boolean = false
    ) {
        val reqInfo = MSDKFriendReqInfo().apply {
            // -1 means no type was given: `type = 5` sends 5, while `type = -1` sends 10001. A
            // null title becomes "", but null desc and thumbnail pass through as null.
            this.type = 10001
            if (type != -1) {
                this.type = type
            }
            this.link = link
            this.title = title ?: ""
            this.desc = desc
            this.thumbPath = thumbnail
        }
        Log.d(
            TAG, " channel:" +
                    "$channel, type:${reqInfo.type} title:$title, moment:$moment desc:$desc \n" +
                    "link:${link} thumbnail:$thumbnail"
        )
        // True routes to `MSDKFriend.share`, false to `sendMessage`; both use the caller's channel
        // string.
        if (moment) {
            MSDKFriend.share(reqInfo, channel);
        } else {
            MSDKFriend.sendMessage(reqInfo, channel)
        }

    }

    fun shareWeChatMiniApp(
        link: String,
        title: String,
        thumbnail: String,
        appId: String,
        miniProgramType: Int? = 0,
        mediaTagName: String? = "",
        gameData: String? = "",
        isUpdatableMessage: Int? = 0,
        withShareTicket: Int? = 0,
        extraInfo: String? = ""
    ) {


        val reqInfo = MSDKFriendReqInfo().apply {
            this.type = 10006
            this.title = title
            this.link = link
            // The link doubles as the media path.
            this.mediaPath = link
            this.thumbPath = thumbnail
            //小程序特有字段
            val map = mapOf(
                "weapp_id" to appId,
                "mini_program_type" to miniProgramType,
                "media_tag_name" to mediaTagName,
                "game_data" to gameData,
                "is_updatable_message" to isUpdatableMessage,
                "with_share_ticket" to withShareTicket,
                "ext_info" to extraInfo
            )
            // The extras travel as one JSON object under the keys above. For example, `appId` "a"
            // with all defaults gives `weapp_id` "a", `mini_program_type` 0 and `ext_info` "".
            this.extraJson = Gson().toJson(map)
        }
        Log.d(TAG, reqInfo.toString())
        MSDKFriend.sendMessage(reqInfo, WECHAT)
    }

    fun shareSilent(
        gopenid: String,
        link: String,
        title: String,
        desc: String,
        imagePath: String,
        gameTag: String = ""
    ) {
        val reqInfo = MSDKFriendReqInfo().apply {
            // Addresses one user by `gopenid` and always goes to the QQ channel; `game_tag` is the
            // only extra key.
            this.type = 20003
            this.user = gopenid
            this.link = link
            this.title = title
            this.desc = desc
            this.imagePath = imagePath
            val map = mapOf(
                "game_tag" to gameTag,
            )
            this.extraJson = Gson().toJson(map)
        }
        MSDKFriend.sendMessage(reqInfo, QQ)
    }

}
