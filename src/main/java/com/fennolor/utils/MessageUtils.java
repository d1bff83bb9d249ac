/*
 * Sends JSON event messages to a Unity receiver object. Each public sender builds its data as a
 * JSON string, formatMessage nests that string as the extraInfo field beside eventId and retCode,
 * and onSendMessage then calls UnityPlayer.UnitySendMessage by reflection. Two Unity methods on
 * the same receiver split the traffic: playback events go to the player callback, while other
 * results such as export go to the notify method.
 */
package com.fennolor.utils;

import android.util.Log;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;

public class MessageUtils {
    public static final String UNITY_MESSAGE_RECEIVER = "CreativeMessageReceiver";
    public static final String UNITY_METHOD_PLAYER_CALLBACK = "onCreativeCallback";
    public static final String UNITY_METHOD_NOTIFY = "onCreativeResult";
    public static final String EVENT_START_PREVIEW_RESULT = "startPreviewResult";

    public static final String EVENT_EXPORT_VIDEO_START = "exportVideoStart";
    public static final String EVENT_EXPORT_VIDEO_PROGRESS = "exportVideoProgress";
    public static final String EVENT_EXPORT_VIDEO_RESULT = "exportVideoResult";

    public static final String EVENT_PLAY_TO_END = "playToEnd";
    public static final String EVENT_ADD_TAIL_VIDEO_RESULT = "addTailVideoResult";
    public static final String TAG = "CreativeMessageUtils";

    public static final String RETCODE_STARTPREVIEW_FAILED = "1001";
    public static final String RETCODE_SUCCESS = "0";

    public static final String RETCODE_ADDTAIL_INFO_FAILED = "2001";
    public static final String RETCODE_ADDTAIL_GENERATE_FAILED = "2002";
    public static final String RETCODE_ADDTAIL_EXPORT_FAILED = "2003";
    public static final String RETCODE_CANCEL_EXPORT = "2004";


    /**
     * 开始预览成功
     */
    public static void sendStartPreviewSuccess(String duration) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("duration", duration);
            onPlayMessage(EVENT_START_PREVIEW_RESULT, RETCODE_SUCCESS,jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 开始预览失败
     */
    public static void sendStartPreviewFailed() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("reason", "startPreviewVideo no EGL_NO_CONTEXT");
            onPlayMessage(EVENT_START_PREVIEW_RESULT, RETCODE_STARTPREVIEW_FAILED, jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Because UnityPlayer is looked up by name at run time, a missing Unity class or a failing
     * call only logs the exception text, and the message is dropped.
     */
    private static void onSendMessage(@NonNull String func, @NonNull String msg) {
        try {
            Class<?> clz = Class.forName("com.unity3d.player.UnityPlayer");
            Method method = clz.getMethod("UnitySendMessage", String.class, String.class, String.class);
            // UnitySendMessage is static, so the first argument to invoke is ignored.
            method.invoke(clz, UNITY_MESSAGE_RECEIVER, func, msg);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }


    /**
     * 发送通知消息，用于回调导出结果等
     */
    public static void onCommonMessage(String eventId, String retCode, String extraInfo) {
        onFormatMessage(UNITY_METHOD_NOTIFY, eventId, retCode,extraInfo);
    }

    /**
     * 发送播放消息给 Unity播放模块，和 NotifyMessage 区分开
     */
    public static void onPlayMessage(String eventId, String retCode, String extraInfo) {
        onFormatMessage(UNITY_METHOD_PLAYER_CALLBACK, eventId, retCode,extraInfo);
    }

    /**
     * A JSONException here is only printed, and whatever keys were already added are still
     * returned.
     */
    public static String formatMessage(@NonNull String eventId, @NonNull String retCode, @NonNull String extraInfo) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("eventId", eventId);
            jsonObject.put("retCode",retCode);
            jsonObject.put("extraInfo",extraInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    private static void onFormatMessage(String func, String eventId, String retCode, String extraInfo) {
        String message = formatMessage(eventId, retCode ,extraInfo);
        onSendMessage(func, message);
    }


}
