package com.bytedance.sdk.open.douyin.api;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.aweme.share.Share;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/*
 * Stand-in for the Douyin open SDK (vendor SDK, not served by a registry): only the members the
 * share platform calls. The Douyin app is not here either, so share() plays its part: it reads
 * every shared media item through the content resolver, as the app would, and answers the caller's
 * entry activity (<package>.douyinapi.DouYinEntryActivity) with a Share.Response: 0 when all media
 * could be read, ERROR_MEDIA when one could not.
 */
public class DouYinOpenApi {
    public static final String DOUYIN_PACKAGE = "com.ss.android.ugc.aweme";
    public static final int ERROR_MEDIA = -1;

    private final Activity mActivity;
    private final String mClientKey;

    public DouYinOpenApi(Activity activity, String clientKey) {
        mActivity = activity;
        mClientKey = clientKey;
    }

    public boolean isAppInstalled() {
        try {
            mActivity.getPackageManager().getPackageInfo(DOUYIN_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isAppSupportShareToPublish() {
        return isAppInstalled();
    }

    public boolean isShareSupportFileProvider() {
        return isAppInstalled();
    }

    public boolean share(Share.Request request) {
        if (!isAppInstalled() || request.mMediaContent == null || request.mMediaContent.mMediaObject == null) {
            return false;
        }
        System.out.println("[Douyin] share for " + mClientKey + ": " + request.mMediaContent.mMediaObject.getPaths());
        Share.Response response = new Share.Response();
        response.state = request.mState;
        for (String path : request.mMediaContent.mMediaObject.getPaths()) {
            Uri uri = Uri.parse(path);
            if (uri.getScheme() == null) {
                uri = Uri.fromFile(new File(path));
            } else {
                mActivity.grantUriPermission(DOUYIN_PACKAGE, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            try (InputStream in = mActivity.getContentResolver().openInputStream(uri)) {
                if (in == null) {
                    throw new IOException("no stream");
                }
            } catch (IOException | RuntimeException e) {
                response.errorCode = ERROR_MEDIA;
                response.errorMsg = "cannot read " + path;
                break;
            }
        }
        String packageName = mActivity.getPackageName();
        mActivity.startActivity(new Intent().setClassName(packageName, packageName + ".douyinapi.DouYinEntryActivity")
                .putExtras(response.toBundle()));
        return true;
    }

    /** Hands a response intent from the Douyin app to the handler; any other intent is an error intent. */
    public boolean handleIntent(Intent intent, IApiEventHandler handler) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null || !extras.containsKey(Share.EXTRA_ERROR_CODE)) {
            handler.onErrorIntent(intent);
            return false;
        }
        handler.onResp(new Share.Response(extras));
        return true;
    }
}
