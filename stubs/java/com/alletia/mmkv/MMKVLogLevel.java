/* Stand-in for the MMKV key-value store's log level (renamed vendor package); see MMKV.java. */
package com.alletia.mmkv;

public enum MMKVLogLevel {
    LevelDebug, LevelInfo, LevelWarning, LevelError, LevelNone
}
