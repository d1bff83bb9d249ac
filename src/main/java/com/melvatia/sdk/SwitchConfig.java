/*
 * Holds the last parsed config in a volatile field, so a reader on any thread sees either the old
 * object or the new one, whole.
 */
package com.melvatia.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The switches of the transport layer, as the game hands them over in its config:
 * {"transportSwitch": 1, "gameStatus": true, "inTimeFpsSwitch": 1}. Until then, and for a
 * switch the config does not name, the switch is closed.
 */
public class SwitchConfig {
    private static volatile JSONObject config = new JSONObject();

    public static void update(String configJson) throws JSONException {
        // Parsing finishes before the assignment, so malformed JSON throws and the previous
        // switches stay in effect.
        config = new JSONObject(configJson);
    }

    public static int getTransportSwitch() {
        return config.optInt("transportSwitch");
    }

    public static boolean isGameStatusEnabled() {
        return config.optBoolean("gameStatus");
    }

    public static int getInTimeFpsSwitch() {
        return config.optInt("inTimeFpsSwitch");
    }
}
