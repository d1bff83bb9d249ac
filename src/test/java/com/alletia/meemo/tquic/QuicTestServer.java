/*
 * Runs a JDK HttpServer on the loopback interface and a free port. The TQuicEngine, OkHttp call
 * and sample activity tests all fetch from it. One handler on the root context answers every
 * request.
 */
package com.alletia.meemo.tquic;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * The server the QUIC tests fetch from, on this machine: /sample/image.jpg answers a 6x4 PNG after
 * 50 ms, every other path echoes "METHOD path body" with the request's "openid" header as X-Openid.
 * It keeps the protocol of each request it is sent ("HTTP/1.0" from the TQUIC stand-in).
 */
public class QuicTestServer {
    public final HttpServer server;
    /**
     * A CopyOnWriteArrayList, because the handler adds entries on the server's thread while tests
     * read the list from theirs.
     */
    public final List<String> protocols = new CopyOnWriteArrayList<>();
    public final byte[] image;

    public QuicTestServer() throws IOException {
        BufferedImage img = new BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        image = png.toByteArray();
        // Port 0 lets the system pick a free port, which is why url() reads the port back from
        // getAddress. A backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        // A delay of 0 closes the server at once, without waiting for exchanges still open.
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        protocols.add(exchange.getProtocol());
        byte[] body;
        if (exchange.getRequestURI().getPath().equals("/sample/image.jpg")) {
            try {
                // The 50 ms pause gives the tests' TTFB checks (at least 50 ms) their lower bound.
                Thread.sleep(50);
            } catch (InterruptedException ignored) {
            }
            exchange.getResponseHeaders().add("Content-Type", "image/png");
            body = image;
        } else {
            String openid = exchange.getRequestHeaders().getFirst("openid");
            if (openid != null) exchange.getResponseHeaders().add("X-Openid", openid);
            exchange.getResponseHeaders().add("Content-Type", "text/plain");
            body = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), "UTF-8")).getBytes("UTF-8");
        }
        // Any path starting with /missing gets a 404 but the same echo body. The length is known
        // before sending, so the body goes out with a fixed Content-Length.
        exchange.sendResponseHeaders(exchange.getRequestURI().getPath().startsWith("/missing") ? 404 : 200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
