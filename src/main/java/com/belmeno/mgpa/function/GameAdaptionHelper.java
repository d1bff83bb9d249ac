/*
 * Each public getter reopens and parses the whole asset, so nothing is cached and every call pays
 * for the read. A missing asset or malformed JSON throws out to the caller. funcOpen defaults to
 * false, and a missing section gives null.
 */
package com.belmeno.mgpa.function;

import com.belmeno.mgpa.selfadaption.amt.AppContext;

import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * The game's adaption settings, read from the asset mgpa/game_adaption.json:
 * {"funcOpen": switch, "config": {gameCode, service_list, headroom_interval, headroom_forecast, ...},
 * "vendorConfig": {permissionCode, gameFlags}}. Reached by GameAdaptionManager through reflection.
 */
public final class GameAdaptionHelper {
    public static boolean isFuncOpen() throws Exception {
        return settings().optBoolean("funcOpen", false);
    }

    public static JSONObject getConfig() throws Exception {
        return settings().optJSONObject("config");
    }

    public static JSONObject getVendorConfig() throws Exception {
        return settings().optJSONObject("vendorConfig");
    }

    private static JSONObject settings() throws Exception {
        try (InputStream in = AppContext.getContext().getAssets().open("mgpa/game_adaption.json");
             Scanner scanner = new Scanner(in, "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // stream as one token. An empty asset makes next() throw NoSuchElementException.
            return new JSONObject(scanner.useDelimiter("\\A").next());
        }
    }
}
