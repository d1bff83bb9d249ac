package com.bytedance.sdk.open.aweme.share;

import android.os.Bundle;

import com.bytedance.sdk.open.aweme.base.MediaContent;
import com.bytedance.sdk.open.aweme.base.MicroAppInfo;
import com.bytedance.sdk.open.aweme.base.ShareParam;
import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;

import java.util.ArrayList;

/* Stand-in for the Douyin open SDK (vendor SDK, not served by a registry): only the members the share platform calls. */
public class Share {
    /** Intent extras of a share response that the Douyin app hands to the caller's entry activity. */
    public static final String EXTRA_ERROR_CODE = "douyin_share_error_code";
    public static final String EXTRA_ERROR_MSG = "douyin_share_error_msg";
    public static final String EXTRA_STATE = "douyin_share_state";

    public static class Request extends BaseReq {
        public boolean newShare;
        public String mState;
        public MediaContent mMediaContent;
        public MicroAppInfo mMicroAppInfo;
        public ArrayList<String> mHashTagList;
        public ShareParam shareParam;
        public boolean shareToPublish;
    }

    public static class Response extends BaseResp {
        public String state;

        public Response() {
        }

        public Response(Bundle extras) {
            errorCode = extras.getInt(EXTRA_ERROR_CODE);
            errorMsg = extras.getString(EXTRA_ERROR_MSG);
            state = extras.getString(EXTRA_STATE);
        }

        public Bundle toBundle() {
            Bundle extras = new Bundle();
            extras.putInt(EXTRA_ERROR_CODE, errorCode);
            extras.putString(EXTRA_ERROR_MSG, errorMsg);
            extras.putString(EXTRA_STATE, state);
            return extras;
        }
    }
}
