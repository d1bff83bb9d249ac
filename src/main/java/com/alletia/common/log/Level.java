/*
 * Severities in rising order; TLog drops any line whose ordinal is below the ordinal of the set
 * level.
 */
package com.alletia.common.log;

/**
 * Log levels of TLog. The order is the one the Dart side counts in (its level ints index values()).
 */
public enum Level {
    VERBOSE, DEBUG, INFO, WARN, ERROR, FATAL
}
