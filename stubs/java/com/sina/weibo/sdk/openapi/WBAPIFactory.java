package com.sina.weibo.sdk.openapi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.share.WbShareCallback;

import java.util.ArrayList;

/**
 * Stand-in for the Weibo SDK (third-party SDK, not served by a registry). Registering needs an
 * app key; the Weibo app is looked for with the package manager; a share is an intent to that
 * app, started for a result, its parts as extras and its content URIs granted for reading. The
 * app answers with EXTRA_SHARE_RESULT (SHARE_OK, SHARE_CANCEL or SHARE_FAIL), which
 * doResultIntent hands to the share callback.
 */
public class WBAPIFactory {

    public static final String WEIBO_PACKAGE = "com.sina.weibo";
    public static final String ACTION_SHARE = "com.sina.weibo.sdk.action.SHARE";
    public static final int REQUEST_CODE_SHARE = 10001;
    public static final String EXTRA_SHARE_RESULT = "com.sina.weibo.sdk.SHARE_RESULT";
    public static final int SHARE_OK = 0;
    public static final int SHARE_CANCEL = 1;
    public static final int SHARE_FAIL = 2;

    public static IWBAPI createWBAPI(final Activity activity) {
        return new IWBAPI() {
            private AuthInfo authInfo;

            @Override
            public void registerApp(Context context, AuthInfo info, SdkListener listener) {
                if (info == null || TextUtils.isEmpty(info.getAppKey())) {
                    listener.onInitFailure(new IllegalArgumentException("no app key"));
                    return;
                }
                authInfo = info;
                listener.onInitSuccess();
            }

            @Override
            public boolean isWBAppInstalled() {
                try {
                    activity.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            /** No authorisation is started through this stand-in, so there is none to complete. */
            @Override
            public void authorizeCallback(Activity caller, int requestCode, int resultCode, Intent data) {
            }

            @Override
            public void doResultIntent(Intent data, WbShareCallback callback) {
                if (data == null || !data.hasExtra(EXTRA_SHARE_RESULT)) {
                    return;
                }
                int result = data.getIntExtra(EXTRA_SHARE_RESULT, SHARE_FAIL);
                if (result == SHARE_OK) {
                    callback.onComplete();
                } else if (result == SHARE_CANCEL) {
                    callback.onCancel();
                } else {
                    callback.onError(new UiError(result, data.getStringExtra("errorMessage")));
                }
            }

            @Override
            public void shareMessage(Activity caller, WeiboMultiMessage message, boolean clientOnly) {
                if (authInfo == null || !isWBAppInstalled()) {
                    Log.w("WBAPI", "not registered or no Weibo app: nothing shared");
                    return;
                }
                Intent intent = new Intent(ACTION_SHARE).setPackage(WEIBO_PACKAGE)
                        .putExtra("appKey", authInfo.getAppKey())
                        .putExtra("callerPackage", caller.getPackageName());
                ArrayList<Uri> uris = new ArrayList<>();
                if (message.textObject != null) {
                    intent.putExtra("text", message.textObject.text);
                }
                if (message.multiImageObject != null && message.multiImageObject.imageList != null) {
                    uris.addAll(message.multiImageObject.imageList);
                    intent.putParcelableArrayListExtra("images", message.multiImageObject.imageList);
                }
                if (message.videoSourceObject != null && message.videoSourceObject.videoPath != null) {
                    uris.add(message.videoSourceObject.videoPath);
                    intent.putExtra("video", message.videoSourceObject.videoPath);
                }
                if (message.superGroupObject != null) {
                    intent.putExtra("topicName", message.superGroupObject.sgName)
                            .putExtra("topicSection", message.superGroupObject.secName)
                            .putExtra("topicExtData", message.superGroupObject.sgExtParam);
                }
                if (!uris.isEmpty()) {
                    ClipData clip = ClipData.newRawUri("share", uris.get(0));
                    for (int i = 1; i < uris.size(); i++) {
                        clip.addItem(new ClipData.Item(uris.get(i)));
                    }
                    intent.setClipData(clip);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                try {
                    caller.startActivityForResult(intent, REQUEST_CODE_SHARE);
                } catch (ActivityNotFoundException e) {
                    Log.w("WBAPI", "the Weibo app took no share");
                }
            }
        };
    }
}
