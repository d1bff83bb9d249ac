package com.tencent.lol.opensdk.openapi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.lol.opensdk.modelmsg.SendMessageToZM;

/**
 * Stand-in for the ZM open SDK (third-party SDK, not served by a registry). The API it makes
 * looks for the ZM app with the package manager (its version code is the API level it
 * supports) and sends a request as an intent to that app, the request's fields as extras.
 */
public class ZMAPIFactory {

    public static final String ZM_APP_PACKAGE = "com.tencent.lol.zm";
    public static final String ACTION_SEND_MESSAGE = "com.tencent.lol.opensdk.SEND_MESSAGE";

    public static IZMAPI createZMAPI(final Context context, final String appId) {
        return new IZMAPI() {
            @Override
            public boolean sendReq(SendMessageToZM.Req req) {
                if (!isZMAppInstalled()) {
                    return false;
                }
                Bundle extras = new Bundle();
                req.toBundle(extras);
                Intent intent = new Intent(ACTION_SEND_MESSAGE).setPackage(ZM_APP_PACKAGE).putExtras(extras)
                        .putExtra("appId", appId).putExtra("callerPackage", context.getPackageName());
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                try {
                    context.startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    return false;
                }
            }

            @Override
            public boolean isZMAppInstalled() {
                return zmApp() != null;
            }

            @Override
            public int getZMAppSupportAPI() {
                PackageInfo app = zmApp();
                return app == null ? 0 : app.versionCode;
            }

            private PackageInfo zmApp() {
                try {
                    return context.getPackageManager().getPackageInfo(ZM_APP_PACKAGE, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    return null;
                }
            }
        };
    }
}
