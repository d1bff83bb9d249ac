package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Unity engine's player (the host program, not rebuilt here). It keeps the
 * current activity and keeps and prints every message sent to the Unity side, so what the game
 * would receive can be seen.
 */
public class UnityPlayer {

    public static Activity currentActivity;

    /** Every message sent, in order, as "gameObject.method(message)". */
    public static final List<String> sentMessages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + "(" + message + ")";
        synchronized (sentMessages) {
            sentMessages.add(line);
        }
        System.out.println("[Unity] " + line);
    }
}
