/*
 * Drives both TransportManager implementations through one fixed sequence of calls and compares
 * what reaches the native wrapper's record string with each manager's own record, IP and error
 * code. JavaTransportManager's results are checked only after awaitTasks has drained TaskRunner's
 * transport and status executors, and SwitchConfig decides which of its halves runs;
 * JniTransportManager is checked straight after its calls.
 */
package com.melvatia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.mna.base.jni.TransportManagerJniWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TransportManagerTest {

    /** Waits until the tasks queued so far on both executors have run. */
    private static void awaitTasks() throws InterruptedException {
        // One count per executor; the 5-second limit makes a stuck executor fail the test instead
        // of hanging it.
        CountDownLatch done = new CountDownLatch(2);
        TaskRunner.runTransportTask(done::countDown);
        TaskRunner.runStatusTask(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    /** The native records added since {@code before}. */
    private static String nativeRecordsSince(String before) {
        // The native string keeps growing across calls and tests, so only the part after the
        // snapshot is kept, without its joining ';': before "a" and now "a;b" give "b".
        String now = TransportManagerJniWrapper.getAssistRecordString();
        return now.substring(before.length()).replaceFirst("^;", "");
    }

    /**
     * One call to each manager method in a fixed order, so the records can be compared as a
     * sequence.
     */
    private static void callEverything(TransportManager manager) {
        manager.updateSpeedAndVpnIp();
        manager.startSpeed("go");
        manager.transportInfo(7, null);
        manager.transportFpsMoveClick("a1,23 b4", "", "-5");
        manager.endSpeed("done");
        manager.updateAssistFilterConfig("127.0.0.1:7000");
        manager.updateServerIp();
    }

    @Test
    public void javaManagerRunsEachHalfOnlyWhenItsSwitchIsOpen() throws Exception {
        JavaTransportManager manager = new JavaTransportManager();
        String nativeBefore = TransportManagerJniWrapper.getAssistRecordString();

        // An empty config leaves both halves off: nothing is recorded anywhere and no IP is set.
        SwitchConfig.update("{}");
        callEverything(manager);
        awaitTasks();
        assertEquals("", nativeRecordsSince(nativeBefore));
        assertEquals("", manager.getRecordString());
        assertEquals("", manager.getIpPort());

        SwitchConfig.update("{\"transportSwitch\":1,\"gameStatus\":true,\"inTimeFpsSwitch\":1}");
        // Called before initTransport, startSpeed records nothing and sets ERROR_NO_VPN_IP.
        manager.startSpeed("early");
        awaitTasks();
        assertEquals(GameStatusManager.ERROR_NO_VPN_IP, manager.getErrorCode());
        assertEquals("", manager.getRecordString());

        nativeBefore = TransportManagerJniWrapper.getAssistRecordString();
        manager.initTransport();
        callEverything(manager);
        awaitTasks();
        // The Java manager cleans what it forwards: null info becomes empty, "a1,23 b4" becomes
        // "1,23,4", "-5" becomes "5", and the fps parts are joined by "|". Its own record holds
        // 101 for startSpeed and 102 for endSpeed, each with a trailing number, and leaves fps
        // out.
        assertEquals("startSpeed,go;7,;fps,1,23,4||5;endSpeed,done", nativeRecordsSince(nativeBefore));
        assertTrue(manager.getRecordString(), manager.getRecordString().matches("101,go,\\d+;7,,\\d+;102,done,\\d+"));
        assertEquals("127.0.0.1:7000", manager.getIpPort());
        assertEquals(GameStatusManager.ERROR_NONE, manager.getErrorCode());

        // A filter without host and port keeps the last good IP and sets ERROR_BAD_FILTER; with
        // only gameStatus on, the Java record still grows while the native side gets nothing.
        manager.updateAssistFilterConfig("no server");
        manager.updateServerIp();
        SwitchConfig.update("{\"gameStatus\":true}");
        nativeBefore = TransportManagerJniWrapper.getAssistRecordString();
        manager.startSpeed("status only");
        manager.transportFpsMoveClick("1", "2", "3");
        awaitTasks();
        assertEquals("", nativeRecordsSince(nativeBefore));
        assertTrue(manager.getRecordString().matches(".*;101,status only,\\d+"));
        assertEquals("127.0.0.1:7000", manager.getIpPort());
        assertEquals(GameStatusManager.ERROR_BAD_FILTER, manager.getErrorCode());
    }

    @Test
    public void jniManagerHandsEveryCallToTheNativeSide() {
        JniTransportManager manager = new JniTransportManager();
        String nativeBefore = TransportManagerJniWrapper.getAssistRecordString();

        manager.initTransport();
        callEverything(manager);

        // Inputs reach the native side exactly as given, "null" included, and nothing is awaited,
        // so each call is recorded before it returns.
        assertEquals("startSpeed,go;7,null;fps,a1,23 b4||-5;endSpeed,done", nativeRecordsSince(nativeBefore));
        assertEquals(TransportManagerJniWrapper.getAssistRecordString(), manager.getRecordString());
        assertEquals("127.0.0.1:7000", manager.getIpPort());
        assertEquals(0, manager.getErrorCode());
    }
}
