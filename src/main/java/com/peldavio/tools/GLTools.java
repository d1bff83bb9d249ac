/*
 * Static helpers for the Unity game: they report a share result to the Unity scene, read single
 * values from JSON strings without exceptions, and read application meta-data from the manifest.
 */
package com.peldavio.tools;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class GLTools {

	/**
	 * Hands a share result to the Unity side as {"code":..,"msg":..}.
	 */
	public static void OnSharePluginResult(int code, String msg) {
		JSONObject result = new JSONObject();
		try {
			result.put("code", code);
			// A null msg makes put drop the key, so the Unity side then sees only "code".
			result.put("msg", msg);
		} catch (JSONException e) {
			GLLog.e("OnSharePluginResult: " + e.getMessage());
		}
		// Sent even when building failed, carrying whatever fields were added; Unity calls
		// OnSharePluginResult on the RootScripts object with the JSON text.
		UnityPlayer.UnitySendMessage("RootScripts", "OnSharePluginResult", result.toString());
	}

	/** The object of a JSON string; an empty or malformed one reads as empty. */
	private static JSONObject getJsonObject(String json) {
		try {
			return new JSONObject(json);
		} catch (JSONException | NullPointerException e) {
			return new JSONObject();
		}
	}

	public static boolean getJsonBoolean(String json, String key) {
		// In these three getters, a missing key or unparsable JSON reads as false, "" or 0.
		return getJsonObject(json).optBoolean(key);
	}

	public static String getJsonString(String json, String key) {
		return getJsonObject(json).optString(key);
	}

	public static int getJsonInt(String json, String key) {
		return getJsonObject(json).optInt(key);
	}

	public static class Meta {
		/**
		 * Reads an application meta-data value as a string; a number written in the manifest is
		 * stored as a number, and is read as its digits.
		 */
		public static String readFromAppLN(Context context, String key, String def) {
			try {
				ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				Bundle metaData = info.metaData;
				Object value = metaData == null ? null : metaData.get(key);
				// A missing meta-data bundle or a missing key returns def, as does a
				// NameNotFoundException.
				return value == null ? def : String.valueOf(value);
			} catch (PackageManager.NameNotFoundException e) {
				GLLog.e("readFromAppLN: " + e.getMessage());
				return def;
			}
		}
	}
}
