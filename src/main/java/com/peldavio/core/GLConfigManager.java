/*
 * Keeps one parsed config per app id in a map guarded by the class lock.
 */
package com.peldavio.core;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Module switches per app id, as the game hands them over in its config ({"GLShare": false, ...}).
 * A module that the config does not name stays on.
 */
public class GLConfigManager {

	private static final Map<String, JSONObject> sConfigs = new HashMap<>();

	public static synchronized void updateConfig(String appId, String configJson) throws JSONException {
		// Replaces any earlier config for that app id; malformed JSON throws and keeps the old
		// one.
		sConfigs.put(appId, new JSONObject(configJson));
	}

	public static synchronized boolean getModuleSwitcher(String appId, String module) {
		JSONObject config = sConfigs.get(appId);
		// With {"GLShare": false}, GLShare reads false and every other module reads true; an app
		// id with no config reads true for all.
		return config == null || config.optBoolean(module, true);
	}
}
