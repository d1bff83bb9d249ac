/*
 * Bridges a Unity game to the Weibo SDK so the game can share text, images, a video and a
 * super-topic post, and reports every outcome to the Unity object "RootScripts" through its
 * "WeiBoShareResult" method as a JSON string with a numeric code. The game must call initSdk
 * first; registration finishes asynchronously and sets the static isInitSDK flag. onShareToWB then
 * checks the API object, the installed client and that flag before it calls doWeiboShare.
 * doWeiboShare builds a WeiboMultiMessage from the bits of the share type. The SDK's answer comes
 * back through onActivityResult into the WbShareCallback methods at the end of the class.
 */
package com.tencent.lolm;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.sina.weibo.sdk.api.MultiImageObject;
import com.sina.weibo.sdk.api.SuperGroupObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.VideoSourceObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.openapi.IWBAPI;
import com.sina.weibo.sdk.openapi.SdkListener;
import com.sina.weibo.sdk.openapi.WBAPIFactory;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WBShareActivity extends lgameFeature implements WbShareCallback {
    private static String LOG_TAG = "GH_WEIBO_SDK";
    /**
     * Bit flags tested against the share type, so types combine by OR; for example type 17 (1 |
     * 16) shares text plus a topic, and type 5 (1 | 4) shares text plus a video.
     */
    int textMask = 1;
    int imageMask = 2;
    int videoMask = 4;
    int multiImageMask = 8;
    int topicMask = 16;
    private IWBAPI mWBAPI;
    public static final int REQUEST_CODE = 1010;
    /**
     * json, extjson and type keep the last accepted request so that onRequestPermissionsResult can
     * replay it once the storage permission is granted.
     */
    private String json;
    private String extjson;
    private int type;
    private static final String REDIRECT_URL = "https://www.sina.com.cn";
    private static final String SCOPE =
            "email,direct_messages_read,direct_messages_write,"
                    + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
                    + "follow_app_official_microblog," + "invitation_write";
    /**
     * Static, so it outlives a single instance; it is written only from the SDK registration
     * listener and may still be false right after initSdk returns.
     */
    private static boolean isInitSDK = false;
    /**
     * Stays null when mainActivity was null during onCreate, and then initSdk, isPermissionGranted
     * and doWeiboShare all return early.
     */
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mainActivity != null) {
            this.context = mainActivity.getApplicationContext();
        }
    }

    /**
     * 处理微博回调
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(LOG_TAG, "  onActivityResult requestCode::" + requestCode + " resultCode::" + resultCode);
        // The Weibo client returns here; doResultIntent hands the result to this object, so the
        // share ends in onComplete, onError or onCancel.
        if(mWBAPI != null) {
            mWBAPI.authorizeCallback(mainActivity, requestCode, resultCode, data);
            mWBAPI.doResultIntent(data, this);
        }
    }

    /**
     * 处理权限回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a single granted permission for this request code replays the saved share; a denial
        // sends nothing back to Unity.
        if(requestCode == REQUEST_CODE && grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            doWeiboShare(type, json, extjson);
        }
    }

    /**
     * 初始化必须，开始微博与游戏的绑定；只有初始化成功回调后 isInitSDK 才是 true
     */
    public void initSdk() {
        // Once this object has registered successfully, repeat calls are ignored. After a failure,
        // or in a recreated activity's new object, another call creates a fresh API object and
        // registers again.
        if(isInitSDK && mWBAPI != null) {
            return;
        }
        if(this.context == null) {
            return;
        }
        // Reads the app key from the manifest meta-data, falling back to the placeholder string
        // when the entry is absent.
        String apiKey = readFromAppkey(this.context, "com.gh.weibo.API_KEY", "YOUR_WEIBO_APP_KEY");
        try {
            final AuthInfo authInfo = new AuthInfo(mainActivity,apiKey, REDIRECT_URL,SCOPE);
            mWBAPI = WBAPIFactory.createWBAPI(mainActivity);
            // Code 2 here tells Unity that initialization failed before registration was even
            // attempted.
            if(mWBAPI == null) {
                Log.d(LOG_TAG, "初始化失败");
                UnityPlayer.UnitySendMessage("RootScripts","WeiBoShareResult","{\"code\":2,\"msg\":\"初始化失败\"}");
                return;
            }
            // Success is reported only through this listener, which is why onShareToWB checks
            // isInitSDK separately from mWBAPI.
            mWBAPI.registerApp(mainActivity, authInfo, new SdkListener() {
                @Override
                public void onInitSuccess() {
                    Log.d(LOG_TAG, "onInitSuccess");
                    isInitSDK = true;
                }

                @Override
                public void onInitFailure(Exception e) {
                    Log.d(LOG_TAG, "onInitFailure");
                    isInitSDK = false;
                }
            });
        } catch(Exception e) {
            Log.e(LOG_TAG, "An error occurred");
            UnityPlayer.UnitySendMessage("RootScripts","WeiBoShareResult","{\"code\":4,\"msg\":\"发生异常\"}");
        }
    }

    /**
     * 检测是否安装了微博客户端
     */
    public boolean isWBAppInstalled() {
        if(mWBAPI == null) {
            Log.d(LOG_TAG, "初始化失败");
            return false;
        }
        return mWBAPI.isWBAppInstalled();
    }

    /**
     * type: 参数类别，json: 需要的参数
     * 分享结果通过 WeiBoShareResult 回传:
     *                  0：成功
     *                  1：微博App没有安装
     *                  2：初始化失败
     *                  3：用户取消
     *                  -1: 失败
     *                  4:其他异常
     */
    public void onShareToWB(int type, String json, String extjson) {
        Log.d(LOG_TAG, "onShareToWB  Type: " + type + ", JSON: " + json + ", ExtJSON: " + extjson + ", isInitSDK: " + isInitSDK);
        // Checks run in a fixed order, each sending its own code: no API object gives 2, a missing
        // client gives 1, and unfinished or failed registration gives 2.
        if(mWBAPI == null) {
            Log.d(LOG_TAG, "请初始化SDK");
            UnityPlayer.UnitySendMessage("RootScripts","WeiBoShareResult","{\"code\":2,\"msg\":\"请初始化SDK\"}");
            return;
        }
        if(!mWBAPI.isWBAppInstalled()) {
            UnityPlayer.UnitySendMessage("RootScripts","WeiBoShareResult","{\"code\":1,\"msg\":\"微博App没有安装\"}");
            return;
        }
        if(!isInitSDK) {
            UnityPlayer.UnitySendMessage("RootScripts","WeiBoShareResult","{\"code\":2,\"msg\":\"初始化失败\"}");
            return;
        }
        this.type = type;
        this.json = json;
        this.extjson = extjson;
        Log.d(LOG_TAG, "onShareToWB  Type: " + type + ", JSON: " + json + ", ExtJSON: " + extjson);
        // The permission prompt is raised only on API level 23 exactly; every other level goes
        // straight to sharing.
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.M && !isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Log.d(LOG_TAG, "  开始申请权限");
            mainActivity.requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
        }
        else {
            Log.d(LOG_TAG, "  开始分享");
            doWeiboShare(type, json, extjson);
        }
    }

    /**
     * Returns false for a missing context or any exception from the check, so a failure is treated
     * as not granted.
     */
    private boolean isPermissionGranted(String permission) {
        try {
            if(this.context == null) {
                return false;
            }
            int hasPerm = ContextCompat.checkSelfPermission(this.context, permission);
            return (hasPerm == PackageManager.PERMISSION_GRANTED);
        } catch(Exception e) {
        }
        return false;
    }

    /**
     * Returns defaultValue when the package has no meta-data, lacks the key, or the lookup throws
     * one of the two caught exceptions; a null context instead returns the fixed placeholder
     * whatever defaultValue is.
     */
    public static String readFromAppkey(Context context, String key, String defaultValue) {
        if(context == null) {
            return "YOUR_WEIBO_APP_KEY"; //fallback default
        }
        String prefValue = defaultValue;
        PackageManager pm = context.getPackageManager();
        if(pm != null) {
            try {
                PackageItemInfo appInfo = pm.getApplicationInfo(
                        context.getPackageName(),
                        PackageManager.GET_META_DATA);
                if(appInfo.metaData != null) {
                    prefValue = appInfo.metaData.getString(key, defaultValue);
                }
            } catch(PackageManager.NameNotFoundException e) {
                Log.d(LOG_TAG, e.getMessage());
            } catch(ClassCastException e) {
                Log.d(LOG_TAG, e.getMessage());
            }
        }
        return prefValue;
    }

    /*
     *  Weibo Share
     * */
    private void doWeiboShare(int share_type, String share_json, String share_extjson) {
        if(mWBAPI == null) {
            return;
        }
        if(this.context == null) {
            return;
        }
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        TextObject textObject = new TextObject();
        try {
            /*
             * {text, imagePath, videoPath, topicName, topicSection, topicExtData}
             * 根据TYPE的位来判断提取哪些字段生成对象
             * TEXT = 1;
             * IMAGE_PIC = 2;
             * VIDEO = 4;
             * IMAGE_MUTI_PIC = 8;
             * TOPIC = 16;
             * */
            JSONObject jsonOBJ = new JSONObject(share_json);
            // getString throws JSONException when a flagged field is missing, so a type bit that
            // has no matching key ends the share with code 4.
            if((share_type & textMask) != 0) {
                textObject.text = jsonOBJ.getString("text");
                weiboMessage.textObject = textObject;
            }
            // Only the first entry of "imagePath" is used for this single-image bit; an empty
            // array throws JSONException.
            if(((share_type & imageMask) != 0)) {
                MultiImageObject multiImageObject = new MultiImageObject();
                ArrayList<Uri> imageDatas = new ArrayList<Uri>();
                JSONArray jsonArray = jsonOBJ.getJSONArray("imagePath");
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    String authority = context.getPackageName() + ".fileprovider";
                    imageDatas.add(FileProvider.getUriForFile(this.context, authority, new File(jsonArray.getString(0))));
                }
                else {
                    imageDatas.add(Uri.fromFile(new File(jsonArray.getString(0))));
                }
                multiImageObject.imageList = imageDatas;
                weiboMessage.multiImageObject = multiImageObject;
            }
            if(((share_type & videoMask) != 0)) {
                VideoSourceObject videoObject = new VideoSourceObject();
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    String videoPath = jsonOBJ.getString("videoPath");
                    File tempFile = new File(videoPath);
                    // Creates one missing parent directory level before the URI is built.
                    if(!tempFile.getParentFile().exists()) {
                        tempFile.getParentFile().mkdir();
                    }
                    String authority = context.getPackageName() + ".fileprovider";
                    videoObject.videoPath = FileProvider.getUriForFile(context, authority, tempFile);
                }
                else {
                    videoObject.videoPath = Uri.fromFile(new File(jsonOBJ.getString("videoPath")));
                }
                weiboMessage.videoSourceObject = videoObject;
            }
            // Uses the same "imagePath" array as the single-image bit but takes every entry; when
            // bits 2 and 8 are both set, the object built here replaces the earlier one in
            // multiImageObject.
            if(((share_type & multiImageMask) != 0)) {
                MultiImageObject multiImageObject = new MultiImageObject();
                ArrayList<Uri> imageDatas;
                imageDatas = new ArrayList<Uri>();
                JSONArray jsonArray;
                jsonArray = jsonOBJ.getJSONArray("imagePath");
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    String authority = context.getPackageName() + ".fileprovider";
                    for(int i = 0; i < jsonArray.length(); i++) {
                        imageDatas.add(FileProvider.getUriForFile(context, authority, new File(jsonArray.getString(i))));
                    }
                }
                else {
                    for(int i = 0; i < jsonArray.length(); i++) {
                        imageDatas.add(Uri.fromFile(new File(jsonArray.getString(i))));
                    }
                }
                multiImageObject.imageList = imageDatas;
                weiboMessage.multiImageObject = multiImageObject;
            }
            // "topicName" is required when bit 16 is set, while section and extra data are copied
            // only when present.
            if(((share_type & topicMask) != 0)) {
                SuperGroupObject supergroupObject = new SuperGroupObject();
                supergroupObject.sgName = jsonOBJ.getString("topicName");
                if(jsonOBJ.has("topicSection")) {
                    supergroupObject.secName = jsonOBJ.getString("topicSection");
                }
                if(jsonOBJ.has("topicExtData")) {
                    supergroupObject.sgExtParam = jsonOBJ.getString("topicExtData");
                }
                weiboMessage.superGroupObject = supergroupObject;
            }
        }
        catch(JSONException e) {
            // Code 4 covers malformed JSON as well as a missing required field.
            UnityPlayer.UnitySendMessage("RootScripts","WeiBoShareResult","{\"code\":4,\"msg\":\"Json解析异常\"}");
            return;
        }
        Log.d(LOG_TAG, "  拉起分享页面");
        try {
            // An exception from shareMessage is only logged and nothing is sent to Unity; a share
            // that does start reports back later through the callbacks below.
            mWBAPI.shareMessage(mainActivity, weiboMessage, true);
        } catch (Exception e) {
            Log.d(LOG_TAG, "  调用微博分享 异常");
        }
    }

    /**
     * Each of these three callbacks maps an SDK outcome to a result code: 0 for success, -1 for an
     * error and 3 for a cancel.
     */
    @Override
    public void onComplete() {
        Log.d(LOG_TAG, "onComplete 分享成功");
        UnityPlayer.UnitySendMessage("RootScripts","WeiBoShareResult","{\"code\":0,\"msg\":\"分享成功\"}");
    }

    @Override
    public void onError(UiError uiError) {
        Log.d(LOG_TAG, "onError 分享失败");
        UnityPlayer.UnitySendMessage("RootScripts","WeiBoShareResult","{\"code\":-1,\"msg\":\"分享失败\"}");
    }

    @Override
    public void onCancel() {
        Log.d(LOG_TAG, "onCancel 分享取消");
        UnityPlayer.UnitySendMessage("RootScripts","WeiBoShareResult","{\"code\":3,\"msg\":\"分享取消\"}");
    }
}
