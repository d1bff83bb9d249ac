/*
 * Each helper parses the extra JSON again on its own call, so nothing is cached between them. A
 * missing or malformed string behaves like an empty object, and every part then falls back to
 * null, an empty string or an empty list.
 */
package com.peldavio.douyin.common;

import com.bytedance.sdk.open.aweme.base.MicroAppInfo;
import com.bytedance.sdk.open.aweme.base.StickersObject;
import com.bytedance.sdk.open.aweme.base.TitleObject;
import com.bytedance.sdk.open.aweme.share.Share;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Builds the optional parts of a Douyin share request from the share's extra JSON:
 * {"microAppInfo": {"appId", "appTitle", "appUrl", "description"}, "microAppExtra": "...",
 * "hashtags": [...], "shortTitle": "...", "hashtagStickers": [...], "imageStickers": [paths]}.
 */
public class DouyinObjectHelper {

	private static JSONObject parse(String extJson) {
		try {
			return new JSONObject(extJson);
		} catch (JSONException | NullPointerException e) {
			return new JSONObject();
		}
	}

	private static ArrayList<String> getStrings(String extJson, String key) {
		ArrayList<String> values = new ArrayList<>();
		JSONArray array = parse(extJson).optJSONArray(key);
		// A missing key, or a value that is not an array, leaves array null and the list empty;
		// optString turns a non-string element such as 5 into "5".
		for (int i = 0; array != null && i < array.length(); i++) {
			values.add(array.optString(i));
		}
		return values;
	}

	/** Null when the extra JSON names no mini app. */
	public static MicroAppInfo createMicroAppInfo(String extJson) {
		JSONObject app = parse(extJson).optJSONObject("microAppInfo");
		if (app == null) {
			return null;
		}
		MicroAppInfo info = new MicroAppInfo();
		// Each missing field reads as "", so an empty microAppInfo object gives an info with four
		// empty strings.
		info.appId = app.optString("appId");
		info.appTitle = app.optString("appTitle");
		info.appUrl = app.optString("appUrl");
		info.description = app.optString("description");
		return info;
	}

	public static ArrayList<String> createHashtags(String extJson) {
		return getStrings(extJson, "hashtags");
	}

	public static TitleObject createTitleObject(String title, String extJson) {
		TitleObject titleObject = new TitleObject();
		titleObject.title = title;
		// A missing shortTitle gives "" rather than null.
		titleObject.shortTitle = parse(extJson).optString("shortTitle");
		return titleObject;
	}

	public static void addHashtagStickers(StickersObject stickersObject, String extJson) {
		stickersObject.hashtagStickers.addAll(getStrings(extJson, "hashtagStickers"));
	}

	public static void addImageStickers(DouYinOpenApi api, StickersObject stickersObject, String extJson) {
		ArrayList<String> paths = getStrings(extJson, "imageStickers");
		// Skipped when empty, so no file checks or FileProvider lookups run.
		if (!paths.isEmpty()) {
			// Paths that are not files or cannot be shared are dropped, so fewer stickers than
			// paths may be added.
			stickersObject.imageStickers.addAll(DouyinFileProvider.getContentUris(api, paths.toArray(new String[0])));
		}
	}

	/** The mini app's extra info goes with the mini app, so it needs createMicroAppInfo first. */
	public static void addMicroAppExtraInfo(Share.Request request, String extJson) {
		String extra = parse(extJson).optString("microAppExtra");
		// Needs both a mini app and a non-empty extra; otherwise the request is left unchanged.
		if (request.mMicroAppInfo != null && !extra.isEmpty()) {
			request.mMicroAppInfo.extra = extra;
		}
	}
}
