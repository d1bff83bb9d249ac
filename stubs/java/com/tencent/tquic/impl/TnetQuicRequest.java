package com.tencent.tquic.impl;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/*
 * Stand-in for the TQUIC SDK's single request (vendor SDK with a native QUIC stack, not served).
 * connectAndSend really fetches the URL from its server, over TCP (TLS for https) instead of
 * QUIC, on a worker thread: it connects to ip (or the URL's host), sends the request made from
 * the pseudo-headers (":method", ":path", ":authority") and the other headers, and hands the raw
 * response (head, blank line, body) to onDataRecv as it arrives, then onComplete(0). A failure
 * ends with onClose(-1 timeout / -2 other, message). Stats give the connect, first-byte and total
 * times; mIsQUIC and mIs0rtt stay false.
 */
public class TnetQuicRequest {
    public abstract static class Callback {
        public abstract void onConnect(int errorCode);

        public abstract void onNetworkLinked();

        public abstract void onHeaderRecv(String header);

        public abstract void onDataRecv(byte[] data) throws java.io.IOException;

        public abstract void onComplete(int streamError);

        public abstract void onClose(int errorCode, String errorStr);
    }

    private final Callback callback;
    private final TnetConfig config;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final TnetStats stats = new TnetStats();
    private volatile boolean destroyed;
    private volatile Socket socket;

    public TnetQuicRequest(Callback callback, TnetConfig config, int raceType) {
        this.callback = callback;
        this.config = config;
    }

    public void addHeaders(String name, String value) {
        headers.put(name, value);
    }

    public synchronized void GetTnetStates(TnetStats out) {
        out.mIsQUIC = stats.mIsQUIC;
        out.mIs0rtt = stats.mIs0rtt;
        out.mConnectMillis = stats.mConnectMillis;
        out.mTTfbMillis = stats.mTTfbMillis;
        out.mCompleteMillis = stats.mCompleteMillis;
    }

    public void connectAndSend(String url, String ip, byte[] body, int length) {
        byte[] payload = Arrays.copyOf(body == null ? new byte[0] : body, length);
        new Thread(() -> fetch(url, ip, payload), "tquic_request").start();
    }

    public void Destroy() {
        destroyed = true;
        closeSocket();
    }

    private void fetch(String url, String ip, byte[] payload) {
        long start = System.currentTimeMillis();
        try {
            URI uri = URI.create(url);
            boolean tls = "https".equalsIgnoreCase(uri.getScheme());
            int port = uri.getPort() != -1 ? uri.getPort() : (tls ? 443 : 80);
            String host = ip != null && !ip.isEmpty() ? ip : uri.getHost();
            Socket s = new Socket();
            socket = s;
            s.connect(new InetSocketAddress(host, port), config.connectTimeoutMillis);
            s.setSoTimeout(config.totalTimeoutMillis > 0 ? config.totalTimeoutMillis : 0);
            if (tls) {
                s = ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(s, uri.getHost(), port, true);
                ((SSLSocket) s).startHandshake();
                socket = s;
            }
            synchronized (this) {
                stats.mConnectMillis = System.currentTimeMillis() - start;
            }
            callback.onConnect(0);
            callback.onNetworkLinked();

            OutputStream out = s.getOutputStream();
            out.write(requestHead(uri, payload.length).getBytes(StandardCharsets.ISO_8859_1));
            out.write(payload);
            out.flush();

            InputStream in = s.getInputStream();
            byte[] buf = new byte[8192];
            int n;
            boolean first = true;
            while ((n = in.read(buf)) != -1) {
                if (first) {
                    synchronized (this) {
                        stats.mTTfbMillis = System.currentTimeMillis() - start;
                    }
                    first = false;
                }
                if (destroyed) return;
                callback.onDataRecv(Arrays.copyOf(buf, n));
            }
            synchronized (this) {
                stats.mCompleteMillis = System.currentTimeMillis() - start;
            }
            closeSocket();
            if (!destroyed) callback.onComplete(0);
            if (!destroyed) callback.onClose(0, "");
        } catch (Exception e) {
            closeSocket();
            if (!destroyed) callback.onClose(e instanceof SocketTimeoutException ? -1 : -2, String.valueOf(e));
        }
    }

    private String requestHead(URI uri, int length) {
        String method = headers.getOrDefault(":method", length > 0 ? "POST" : "GET");
        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        if (uri.getRawQuery() != null) path += "?" + uri.getRawQuery();
        path = headers.getOrDefault(":path", path);
        String authority = headers.getOrDefault(":authority", uri.getRawAuthority());
        // HTTP/1.0 with a closed connection: the body runs to the end of the stream, no chunking
        StringBuilder head = new StringBuilder(method + " " + path + " HTTP/1.0\r\nHost: " + authority + "\r\n");
        for (Map.Entry<String, String> h : headers.entrySet()) {
            if (!h.getKey().startsWith(":") && !h.getKey().equalsIgnoreCase("host")
                    && !h.getKey().equalsIgnoreCase("content-length")) {
                head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
            }
        }
        if (length > 0) head.append("Content-Length: ").append(length).append("\r\n");
        return head.append("Connection: close\r\n\r\n").toString();
    }

    private void closeSocket() {
        Socket s = socket;
        if (s == null) return;
        try {
            s.close();
        } catch (Exception ignored) {
        }
    }
}
