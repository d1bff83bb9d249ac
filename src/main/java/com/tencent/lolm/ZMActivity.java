/*
 * Shares a remote video or a local image to another app through its SDK, driven by JSON strings
 * from the game. onCreate must run first, because it creates zmApi, which every other method uses.
 * Both share methods parse their parameters, wrap the media in a ZMMediaMessage and send it as a
 * request with scene 0. Missing required JSON keys raise JSONException to the caller.
 */
package com.tencent.lolm;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.tencent.lol.opensdk.modelmsg.SendMessageToZM;
import com.tencent.lol.opensdk.modelmsg.ZMImageObject;
import com.tencent.lol.opensdk.modelmsg.ZMMediaMessage;
import com.tencent.lol.opensdk.modelmsg.ZMVideoObject;
import com.tencent.lol.opensdk.openapi.IZMAPI;
import com.tencent.lol.opensdk.openapi.ZMAPIFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ZMActivity extends lgameFeature {

    IZMAPI zmApi;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The app id passed here is a placeholder string.
        zmApi = ZMAPIFactory.createZMAPI(mainActivity, "YOUR_ZM_APP_ID");
    }

    /**
     * "cover", "link", "title", "desc" and "messageExt" are required; optInt returns 0 for absent
     * numeric fields such as "length" or "size".
     */
    public void onShareRemoteVideoToZM(String params) throws JSONException {
        Logger.getLogger("ZMActivity").log(Level.WARNING, "onShareRemoteVideoToZM" + params);
        JSONObject json = new JSONObject(params);
        ZMVideoObject videoObject = new ZMVideoObject();
        videoObject.setType(1);
        videoObject.setCover(json.getString("cover"));
        videoObject.setUrl(json.getString("link"));
        videoObject.setDuration(json.optInt("length"));
        videoObject.setSize(json.optInt("size"));
        videoObject.setWidth(json.optInt("videoWidth"));
        videoObject.setHeight(json.optInt("videoHeight"));

        ZMMediaMessage mediaMessage = new ZMMediaMessage();
        mediaMessage.mediaObject = videoObject;
        mediaMessage.title = json.getString("title");
        mediaMessage.description = json.getString("desc");
        mediaMessage.messageExt = json.getString("messageExt");

        SendMessageToZM.Req req = new SendMessageToZM.Req();
        // Both share methods use the prefix "text", so the id is "text" plus the current
        // milliseconds; for a time of 1234 this gives "text1234".
        req.transaction = buildTransaction("text");
        req.message = mediaMessage;
        req.scene = 0;
        zmApi.sendReq(req);
    }

    public void onShareRemoteImageToZM(String params) throws JSONException {
        Logger.getLogger("ZMActivity").log(Level.WARNING, "onShareRemoteImageToZM" + params);
        JSONObject json = new JSONObject(params);
        // The image is decoded from a local file path and sent as a bitmap, unlike the video
        // method, which sends URLs.
        Bitmap bitmap = BitmapFactory.decodeFile(json.getString("imagePath"));
        ZMImageObject imageObject = new ZMImageObject(bitmap);
        ZMMediaMessage mediaMessage = new ZMMediaMessage();
        mediaMessage.mediaObject = imageObject;
        mediaMessage.title = json.getString("title");
        mediaMessage.description = json.getString("desc");
        mediaMessage.messageExt = json.getString("messageExt");

        SendMessageToZM.Req req = new SendMessageToZM.Req();
        req.transaction = buildTransaction("text");
        req.message = mediaMessage;
        req.scene = 0;
        zmApi.sendReq(req);
    }

    /**
     * A null type gives only the millisecond count, so two calls within the same millisecond
     * produce the same id.
     */
    protected String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    public boolean isZMAppInstalled() {
        return zmApi.isZMAppInstalled();
    }

    public boolean isZMAppSupport() {
        // Returns true only when the reported support level is at or above the 0x10000000
        // threshold.
        return zmApi.getZMAppSupportAPI() >= 0x10000000;
    }
}
