package com.vivo.gamewatch.common;

/**
 * Stand-in for the vivo ROM's GameWatchManager (a system class of that device). It checks the
 * game's permission code as the device would, and this stand-in knows no valid code: every
 * "checkPermission" is refused. It reports its API version (turbo2 14) and API support (vaptTurbo
 * 530); other commands are answered only after a permission this stand-in never grants.
 */
public class GameWatchManager {
    private static final GameWatchManager INSTANCE = new GameWatchManager();

    public static GameWatchManager getInstance() {
        return INSTANCE;
    }

    public Object[] execute(String command, Object[] args) {
        if ("checkPermission".equals(command)) {
            return new Object[]{false};
        }
        if ("turbo2".equals(command) && Integer.valueOf(14).equals(args[0])) {
            return new Object[]{1};
        }
        if ("vaptTurbo".equals(command) && Integer.valueOf(530).equals(args[0])) {
            return new Object[]{true};
        }
        return null;
    }
}
