/*
 * Formats whole seconds as zero-padded minutes:seconds without rolling into hours: 3600 gives
 * "60:00".
 */
package com.rallaria.pandora.srp.util;

import java.util.Locale;

public class DateUtil {

    // e.g. 65 gives "01:05"
    public static String getVideoRecordDuration(int seconds) {
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
