/*
 * Sends requests through the TQuicEngine singleton to a fresh local QuicTestServer, which is
 * stopped after each test. The tests check what the TNetListener receives. onResponseStart
 * delivers the status line and headers as one string, and onComplete delivers the body bytes, a
 * stream error and TnetStats timings. Only onComplete counts down Outcome's latch. await therefore
 * returns once a request has fully ended, or fails the test after ten seconds.
 */
package com.alletia.meemo.tquic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.tquic.impl.TnetStats;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TQuicEngineTest {
    private QuicTestServer server;

    @Before
    public void setUp() throws Exception {
        server = new QuicTestServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** What a request hands its listener. */
    static class Outcome implements TQuicEngine.TNetListener {
        final CountDownLatch done = new CountDownLatch(1);
        int headerCalls;
        String header;
        TnetStats stats;
        byte[] payload;
        int streamError;

        @Override
        public void onResponseStart(TnetStats stat, String header) {
            headerCalls++;
            this.header = header;
        }

        @Override
        public void onComplete(TnetStats stats, byte[] rspPayload, int streamError, String errorStr) {
            this.stats = stats;
            this.payload = rspPayload;
            this.streamError = streamError;
            done.countDown();
        }

        Outcome await() throws InterruptedException {
            assertTrue(done.await(10, TimeUnit.SECONDS));
            return this;
        }
    }

    @Test
    public void requestSplitsHeadFromBodyWithStats() throws Exception {
        TQuicEngine engine = TQuicEngine.Companion.getInstance();
        assertTrue(engine.initSuc());
        Outcome outcome = new Outcome();
        // A GET with no address and no body, so only the URL and the method pseudo-header decide
        // the request.
        engine.sendRequest(server.url("/sample/image.jpg"), null, null, Map.of(":method", "GET"), outcome);
        outcome.await();

        assertEquals(0, outcome.streamError);
        assertEquals(1, outcome.headerCalls);
        assertTrue(outcome.header, outcome.header.startsWith("HTTP/1.1 200"));
        // The name reads "Content-type" because the JDK server normalizes header names to an
        // uppercase first letter followed by lowercase.
        assertTrue(outcome.header.contains("Content-type: image/png"));
        assertArrayEquals(server.image, outcome.payload);
        // The server's 50 ms pause on this path puts TTFB at 50 ms or more, and the timings must
        // stay ordered: connect ≤ TTFB ≤ complete.
        assertTrue(outcome.stats.mTTfbMillis >= 50);
        assertTrue(outcome.stats.mConnectMillis <= outcome.stats.mTTfbMillis);
        assertTrue(outcome.stats.mTTfbMillis <= outcome.stats.mCompleteMillis);
    }

    @Test
    public void bodyHoldingABlankLineIsKeptWhole() throws Exception {
        // The body contains CRLF CRLF, the same sequence that ends an HTTP header block. The echo
        // shows the body was not cut at its own blank line.
        byte[] post = "a\r\n\r\nb".getBytes(StandardCharsets.UTF_8);
        Outcome outcome = new Outcome();
        TQuicEngine.Companion.getInstance().sendRequest(server.url("/echo"), "127.0.0.1", post,
                Map.of(":method", "POST", "openid", "o1"), outcome);
        outcome.await();

        // The openid request header comes back from the server as X-openid, again in the JDK's
        // name case.
        assertTrue(outcome.header.contains("X-openid: o1"));
        assertEquals("POST /echo a\r\n\r\nb", new String(outcome.payload, StandardCharsets.UTF_8));
    }

    @Test
    public void failedConnectionCompletesWithTheCloseError() throws Exception {
        int closedPort;
        // Binding and closing a ServerSocket on port 0 yields a port with nothing listening, so
        // the connection is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        Outcome outcome = new Outcome();
        TQuicEngine.Companion.getInstance().sendRequest("http://127.0.0.1:" + closedPort + "/x", null, null, Map.of(), outcome);
        outcome.await();

        // A refused connection calls onComplete only: it reports error -2, no onResponseStart, a
        // payload of the form "{code:-2, msg:", and zero for mCompleteMillis.
        assertEquals(-2, outcome.streamError);
        assertEquals(0, outcome.headerCalls);
        assertTrue(new String(outcome.payload, StandardCharsets.UTF_8).startsWith("{code:-2, msg:"));
        assertEquals(0, outcome.stats.mCompleteMillis);
    }
}
