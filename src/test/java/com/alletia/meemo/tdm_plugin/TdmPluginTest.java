/*
 * Checks that reportEvent on the TDM channel reaches TDataMaster and that setLogDebug turns its
 * logging on. The FlutterEngine is built directly on the Robolectric application, with no
 * activity. events is cleared first because the TDataMaster instance is process-wide, and the
 * first entry is the one read back. The event carries srcId 15187 although Dart never sends it,
 * the eventId as its name and the payload map as params. The log check searches the logcat
 * captured by Robolectric under the TDataMaster tag.
 */
package com.alletia.meemo.tdm_plugin;

import static org.junit.Assert.*;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.tdatamaster.tdm.TDataMaster;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TdmPluginTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void reportEventFromDartReachesTdmUnderTheModulesSourceIdAndSetLogDebugTurnsItsLogOn() {
        DartExecutor dart = new FlutterEngine(app).getDartExecutor();
        TDataMaster.getInstance().events.clear();
        Map<String, Object> payload = new HashMap<>();
        payload.put("page", "club");

        // setLogDebug must run before reportEvent for the event to appear in the captured log.
        assertEquals(true, dart.invokeFromDart("com.alletia.meemo/tdm_plugin", "setLogDebug", Map.of("debug", true)).result);
        assertEquals(true, dart.invokeFromDart("com.alletia.meemo/tdm_plugin", "reportEvent",
                Map.of("eventId", "club_open", "payload", payload)).result);

        TDataMaster.Event e = TDataMaster.getInstance().events.get(0);
        assertEquals(15187, e.srcId);
        assertEquals("club_open", e.name);
        assertEquals("club", e.params.get("page"));
        assertTrue(ShadowLog.getLogsForTag("TDataMaster").stream().anyMatch(l -> l.msg.contains("club_open")));
    }
}
