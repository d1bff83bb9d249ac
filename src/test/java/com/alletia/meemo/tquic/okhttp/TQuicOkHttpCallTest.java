/*
 * Tests TQuicOkHttpCallFactory, which builds OkHttp Calls that run over TQuicEngine. Each test
 * gets a new QuicTestServer, and the client supplies settings such as callTimeout. The checks
 * cover a POST round trip, with its status, headers, content type, body and protocol mapped into a
 * Response. They also cover single execution, a timeout that cancels a call that gets no answer,
 * and enqueue passing either a status or a failure to its Callback.
 */
package com.alletia.meemo.tquic.okhttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alletia.meemo.tquic.QuicTestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class TQuicOkHttpCallTest {
    private QuicTestServer server;
    private final OkHttpClient client = new OkHttpClient();

    @Before
    public void setUp() throws Exception {
        server = new QuicTestServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void callFactoryExecutesThroughTQuic() throws Exception {
        // The server echoes the method, the path with its query, and the body, and returns the
        // openid header as X-Openid.
        Request request = new Request.Builder().url(server.url("/feed?id=2")).header("openid", "o2")
                .post(RequestBody.create(MediaType.parse("application/json"), "{\"a\":1}")).build();
        Call call = new TQuicOkHttpCallFactory(client).newCall(request);
        Response response = call.execute();

        assertEquals(200, response.code());
        assertEquals("o2", response.header("X-Openid"));
        assertEquals("text/plain", response.body().contentType().toString());
        assertEquals("POST /feed?id=2 {\"a\":1}", response.body().string());
        assertEquals(Protocol.HTTP_1_1, response.protocol());
        // The server recorded HTTP/1.0 for the request, while the Response reports HTTP_1_1.
        assertEquals(List.of("HTTP/1.0"), server.protocols);
        assertTrue(call.isExecuted());
        // A second execute on the same Call must throw IllegalStateException.
        try {
            call.execute();
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void aCallTimeoutEndsACallThatGetsNoAnswer() throws Exception {
        OkHttpClient timed = client.newBuilder().callTimeout(500, TimeUnit.MILLISECONDS).build();
        // a server that takes the connection and never answers
        try (ServerSocket silent = new ServerSocket(0)) {
            Call call = new TQuicOkHttpCallFactory(timed).newCall(
                    new Request.Builder().url("http://127.0.0.1:" + silent.getLocalPort() + "/").build());
            long start = System.currentTimeMillis();
            try {
                call.execute();
                fail();
            } catch (IOException expected) {
            }
            // The ten-second bound is loose. What matters is that the call ended through the
            // timeout and is marked canceled.
            assertTrue(System.currentTimeMillis() - start < 10_000);
            assertTrue(call.isCanceled());
        }
    }

    @Test
    public void enqueueAnswersWithTheStatusOrTheFailure() throws Exception {
        // Single-element arrays let the anonymous Callback store its results. The assertions read
        // them right after enqueue returns, with no waiting.
        Response[] responses = new Response[1];
        IOException[] failures = new IOException[1];
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                failures[0] = e;
            }

            @Override
            public void onResponse(Call call, Response response) {
                responses[0] = response;
            }
        };
        TQuicOkHttpCallFactory factory = new TQuicOkHttpCallFactory(client);
        factory.newCall(new Request.Builder().url(server.url("/missing")).build()).enqueue(callback);
        // A 404 arrives through onResponse as a Response, not through onFailure.
        assertEquals(404, responses[0].code());

        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        factory.newCall(new Request.Builder().url("http://127.0.0.1:" + closedPort + "/").build()).enqueue(callback);
        assertNotNull(failures[0]);
        // A refused connection reaches onFailure with a message starting "tquic stream error -2",
        // the same -2 the engine reports.
        assertTrue(failures[0].getMessage().startsWith("tquic stream error -2"));
    }
}
