/*
 * Drives the flutter_flog channel as Dart would. init points the file log at a cache directory
 * with a minimum level, and write calls log lines at given levels. flush is called before the
 * files are read so buffered lines reach disk.
 */
package com.alletia.flutter_flog;

import static org.junit.Assert.*;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FlutterFlogPluginTest {
    private final Application app = RuntimeEnvironment.getApplication();

    static String readAll(File dir) throws Exception {
        StringBuilder sb = new StringBuilder();
        File[] files = dir.listFiles();
        // Concatenates every file in the directory; listFiles gives null when the directory is
        // missing, which leaves the result empty.
        if (files != null) for (File f : files) sb.append(new String(Files.readAllBytes(f.toPath())));
        return sb.toString();
    }

    @Test
    public void dartLogsReachTheFileLogAtTheirLevel() throws Exception {
        DartExecutor dart = new FlutterEngine(app).getDartExecutor();
        File dir = new File(app.getCacheDir(), "flog");
        Map<String, Object> init = new HashMap<>();
        init.put("filePath", dir.getPath());
        init.put("fileName", "dart");
        init.put("level", 2); // INFO
        init.put("debug", false);
        // An empty string is the success reply for both init and write.
        assertEquals("", dart.invokeFromDart("flutter_flog", "init", init).result);

        assertEquals("", dart.invokeFromDart("flutter_flog", "write", Map.of("level", 4, "tag", "Club", "text", "dart says hi")).result);
        // Level 1 sits below the init level of 2, so this line must be dropped while the level 4
        // line is kept.
        assertEquals("", dart.invokeFromDart("flutter_flog", "write", Map.of("level", 1, "tag", "Club", "text", "debug noise")).result);
        dart.invokeFromDart("flutter_flog", "flush", null);

        String log = readAll(dir);
        assertTrue(log, log.contains("dart says hi"));
        assertFalse(log.contains("debug noise"));
    }
}
