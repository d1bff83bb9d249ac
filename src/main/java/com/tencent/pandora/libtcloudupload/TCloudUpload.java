/*
 * Bridges the engine side to an upload publisher: each upload call takes a new session id, creates
 * a TXUGCPublish for it, keeps it in a static map and starts publishing, returning the id to the
 * caller. Progress and completion for a session arrive through OnProgress and OnPublishComplete,
 * and completion drops the session from the map. Each event goes either to the native
 * nativePostUploadEvent or, after EnableUnitySendMessage(true), as a JSON string to a Unity game
 * object through a reflectively cached UnitySendMessage. The Context comes from InitGlobalUpload
 * or, on first use, from the Unity player's current activity.
 */
package com.tencent.pandora.libtcloudupload;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.tencent.pandora.libtcloudupload.videoupload.TXUGCPublish;
import com.tencent.pandora.libtcloudupload.videoupload.TXUGCPublishTypeDef;
import com.tencent.pandora.libtcloudupload.videoupload.impl.TXUGCPublishOptCenter;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TCloudUpload {
    public static final int UPLOAD_PROGRESS_EVENT = 900100; //进度更新
    public static final int UPLOAD_FINISH_EVENT = 900101;   //上传完成
    private static final String TAG = "pandora TCloudUpload";

    /**
     * Implemented in the loaded native library; the third argument holds the percent for progress
     * events and the error code for finish events.
     */
    public static native void nativePostUploadEvent(int uploadEvent, int sessionId, int progress, String resultMsg);

    /**
     * Only ever grows, so an id is not handed out again after FreeId removes its session.
     */
    private static int s_nBaseId = 1;       // session id 表示上传任务标识
    /**
     * Holds the publisher of each upload still running, keyed by session id; entries leave on
     * completion or StopUpload.
     */
    private static Map<Integer /*SessionId*/, TXUGCPublish> s_mapSession = new HashMap<>();
    private static Context s_Context;

    /**
     * Stays null when the Unity player class or its method cannot be found, and then messages are
     * dropped.
     */
    private static Method m_unitySendMessageMethod;
    /**
     * False routes every upload event to nativePostUploadEvent instead of Unity.
     */
    private static boolean s_enableUnitySendMessage = false;

    static {
        // Must be loaded before nativePostUploadEvent can be called.
        System.loadLibrary("TCUpload");
    }

    private static int GetFreeId() {
        // Returns the current value and then advances it, e.g. the first call gives 1 and the
        // second 2.
        return s_nBaseId++;
    }

    /**
     * 上传进度回调
     */
    public static void OnProgress(int sessionId, int percent) {
        if (s_enableUnitySendMessage) {
            UnitySendMessage(UPLOAD_PROGRESS_EVENT, sessionId, percent, "");
        } else {
            nativePostUploadEvent(UPLOAD_PROGRESS_EVENT, sessionId, percent, "");
        }
    }

    /**
     * 上传完成回调
     */
    public static void OnPublishComplete(int sessionId, int error, String result) {
        Log.d(TAG, " ## Android Output ## cls:TCloudUpload func:OnPublishComplete info: complete msg=" + result);
        // The session is removed before the event is delivered, so a receiver that calls
        // StopUpload with this id only gets a not-found log.
        if (s_mapSession.containsKey(sessionId)) {
            FreeId(sessionId);
        }

        if (s_enableUnitySendMessage) {
            UnitySendMessage(UPLOAD_FINISH_EVENT, sessionId, error, result);
        } else {
            nativePostUploadEvent(UPLOAD_FINISH_EVENT, sessionId, error, result);
        }
    }

    /***
     *
     獲取UnitySendMessage函數引用，避免每次調用使用反射
     */
    public static void cacheUnitySendMessageMethod() {
        try {
            // Looked up by name so this class works without the Unity player being linked in.
            Class clazz = Class.forName("com.unity3d.player.UnityPlayer");

            m_unitySendMessageMethod = clazz.getMethod("UnitySendMessage",
                    new Class[]{String.class, String.class, String.class});
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        }
    }
    /***
     *
    反射調用unity3d的UnitySendMessage函數
     */
    public static void invokeUnitySendMessage(String go, String method, String message) {
        try {
            // The lookup is retried on every call until it succeeds; while the class is missing
            // the message is dropped.
            if (m_unitySendMessageMethod == null) {
                cacheUnitySendMessageMethod();
                if (m_unitySendMessageMethod == null) {
                    return;
                }
            }

            // UnitySendMessage is static, so the receiver is null; the arguments are object name,
            // method name and message.
            m_unitySendMessageMethod.invoke(null, go, method, message);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 通过UnitySendMessage发送上传结果
     */
    private static void UnitySendMessage(int uploadEvent, int sessionId, int progress, String resultMsg) {
        try {
            // Every numeric field is sent as a string, e.g. a progress event for session 3 at 40
            // percent gives uploadEvent "900100", sessionId "3", progress "40" and an empty
            // resultMsg.
            JSONObject json = new JSONObject();
            json.put("type", "TCloudUploadCallback");
            json.put("uploadEvent", String.valueOf(uploadEvent));
            json.put("sessionId", String.valueOf(sessionId));
            json.put("progress", String.valueOf(progress));
            json.put("resultMsg", resultMsg);

            String jsonStr = json.toString();
            invokeUnitySendMessage("TCUploadMessageReceiver", "onTCUploadResult", jsonStr);
            Log.d("UnitySendMessage", jsonStr);
        } catch (JSONException e) {
        }
    }

    /**
     * 回收sessionId
     */
    private static void FreeId(int sessionId) {
        s_mapSession.remove(sessionId);
    }

    /**
     * 初始化
     */
    public static void InitGlobalUpload(Context context) {
        // PrepareUpload passes this context on as is, so it gets null unless this was called first
        // or an upload already found a context.
        s_Context = context;
    }

    /**
     * 上传前准备
     */
    public static void PrepareUpload(String host){
        TXUGCPublishOptCenter.getInstance().prepareUpload(s_Context,host,null);
    }

    /**
     * 获取 Unity 中的 context
     */
    private static Context getApplicationContext(){
        // Reads the static currentActivity field of the Unity player and returns its application
        // context; returns null when the class, field or activity is missing or any exception
        // occurs.
        try {
            Context context = null;
            Class<?> playerClass = Class.forName("com.unity3d.player.UnityPlayer");
            if (playerClass != null){
                Field cur_act_field=playerClass.getDeclaredField("currentActivity");
                if(cur_act_field!=null)
                {//Unity's activity
                    Activity activity = (Activity)cur_act_field.get(null);
                    if(activity!=null) {
                        context = activity.getApplicationContext();
                    }
                }

            }
            return  context;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 上传视频
     */
    public static int UploadVideoFile(final String signature, final String videoFile, final String coverFile,
                                      final boolean enableResume, final boolean enableHttps,final String fileName) {
        // The id is taken before the context check, so the caller gets a fresh id even when the
        // upload never starts and no event is posted for it.
        final int sessionId = GetFreeId();

        if (s_Context == null) {
            s_Context = getApplicationContext();
        }

        if (s_Context == null) {
            Log.e(TAG, "UploadVideoFile Context is null ");
            return sessionId;
        }

        // Each session gets its own publisher, named from a fixed prefix and the id, e.g.
        // independence_android_5.
        TXUGCPublish publish = new TXUGCPublish(s_Context,"independence_android_"+sessionId);

        // Stored before publishing starts, so StopUpload can reach it and OnPublishComplete can
        // remove it.
        s_mapSession.put(sessionId, publish);
        publish.setListener(new TCloudUploadListener(sessionId));

        TXUGCPublishTypeDef.TXPublishParam param = new TXUGCPublishTypeDef.TXPublishParam();
        param.signature = signature;
        param.videoPath = videoFile;
        param.coverPath = coverFile;
        param.enableResume = enableResume; //是否开启断点续传
        param.enableHttps = enableHttps;    //是否使用https
        param.fileName = fileName;

        // A non-zero code means publishing did not start; it is reported through
        // OnPublishComplete, which frees the session and sends a finish event with that code as
        // the error.
        int publishCode = publish.publishVideo(param);
        if (publishCode != 0) {
            Log.e(TAG, "UploadVideoFile error not found publishCode id: " + publishCode);
            OnPublishComplete(sessionId,publishCode, "UploadVideoFile error");
        }

        return sessionId;
    }

    /**
     * Cancels and forgets the session if it is still present; returns 0 whether or not the id was
     * found.
     */
    public static int StopUpload(int id) {
        if (s_mapSession.containsKey(id)) {
            TXUGCPublish publish = s_mapSession.get(id);
            publish.canclePublish();
            FreeId(id);
        } else {
            Log.e(TAG, "StopUpload error not found session id: " + id);
        }

        return 0;
    }

    /**
     * 上传媒体文件
     * @param mediaFile 路径
     * @return 该次任务的SessionId
     */
    public static int UploadMediaFile(final String signature, final String mediaFile,
                                      final boolean enableResume, final boolean enableHttps, final String fileName) {
        Log.d(TAG," ## Android Output ## cls:TCloudUpload func:UploadMediaFile info: mediaPath="+mediaFile);
        final int sessionId = GetFreeId();
        if (s_Context == null) {
            s_Context = getApplicationContext();
        }
        if (s_Context == null) {
            Log.e(TAG, "UploadVideoFile Context is null ");
            return sessionId;
        }

        TXUGCPublish publish = new TXUGCPublish(s_Context, "independence_android_" + sessionId);

        s_mapSession.put(sessionId, publish);
        // Uses the media listener, unlike UploadVideoFile.
        publish.setListener(new TCloudUploadMediaListener(sessionId));

        TXUGCPublishTypeDef.TXMediaPublishParam param = new TXUGCPublishTypeDef.TXMediaPublishParam();
        param.signature = signature;
        param.mediaPath = mediaFile;
        param.enableResume = enableResume; //是否开启断点续传
        param.enableHttps = enableHttps;    //是否使用https
        param.fileName = fileName;

        // A non-zero code is handled the same way as in UploadVideoFile, with a finish event
        // carrying that code.
        int publishCode = publish.publishMedia(param);
        if (publishCode != 0) {
            Log.e(TAG, "UploadVideoFile error not found publishCode id: " + publishCode);
            OnPublishComplete(sessionId,publishCode, "UploadMediaFile error");
        }

        return sessionId;
    }

    /**
     * Returns the path of this app's package file, or an empty string when no context can be
     * found.
     */
    public static String getApkPath() {
        if (s_Context == null) {
            s_Context = getApplicationContext();
        }

        if (s_Context == null) {
            Log.e(TAG, "UploadVideoFile Context is null ");
            return "";
        }

        String storagePath = s_Context.getPackageResourcePath();
        Log.d(TAG," ## Android Output ## cls:TCloudUpload func:getStoragePath info: storagePath="+ storagePath);
        return storagePath;
    }

    public static boolean isFileExist(String strPath) {
        File file = new File(strPath);
        return file.exists();
    }

    public static String getSDCardPath() {
        // Uses the primary external storage directory of the device.
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static void EnableUnitySendMessage(boolean enable) {
        Log.e(TAG,"EnableUnitySendMessage: " + enable);
        // Takes effect from the next event posted, including events of uploads already running.
        s_enableUnitySendMessage = enable;
    }
}
