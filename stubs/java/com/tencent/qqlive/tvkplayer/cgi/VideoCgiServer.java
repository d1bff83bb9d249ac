package com.tencent.qqlive.tvkplayer.cgi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the video CGI server that the TVK player SDK asks for play URLs (a server, not
 * rebuilt here), on this machine. The videos it knows are the files &lt;vid&gt;.mp4 of one directory.
 * GET /getvinfo?vid=V answers {"vid":V,"dltype":1,"url":"http://host:port/video/V.mp4"} for a vid it
 * knows and 404 {"em":404,"msg":"vid not found"} else; GET /video/V.mp4 serves the file.
 * Run: java com.tencent.qqlive.tvkplayer.cgi.VideoCgiServer PORT DIR, then set
 * -Dtvk.cgi.url=http://127.0.0.1:PORT/getvinfo for the app.
 */
public class VideoCgiServer {

    private final HttpServer mServer;
    private final File mDir;

    public VideoCgiServer(int port, File dir) throws IOException {
        mDir = dir;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/getvinfo", this::getVInfo);
        mServer.createContext("/video/", this::video);
        mServer.start();
    }

    /** Where the app finds the CGI (the value for tvk.cgi.url). */
    public String cgiUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/getvinfo";
    }

    public void stop() {
        mServer.stop(0);
    }

    private File videoFile(String vid) {
        return vid != null && vid.matches("[A-Za-z0-9_-]+") ? new File(mDir, vid + ".mp4") : null;
    }

    private void getVInfo(HttpExchange ex) throws IOException {
        String vid = null;
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("vid=")) vid = URLDecoder.decode(pair.substring(4), "UTF-8");
        }
        File file = videoFile(vid);
        if (file != null && file.isFile()) {
            String url = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/video/" + file.getName();
            send(ex, 200, "application/json", ("{\"vid\":\"" + vid + "\",\"dltype\":1,\"url\":\"" + url + "\"}").getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 404, "application/json", "{\"em\":404,\"msg\":\"vid not found\"}".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void video(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/video/".length());
        File file = name.endsWith(".mp4") ? videoFile(name.substring(0, name.length() - 4)) : null;
        if (file != null && file.isFile()) {
            send(ex, 200, "video/mp4", Files.readAllBytes(file.toPath()));
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        VideoCgiServer server = new VideoCgiServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("video CGI on " + server.cgiUrl());
    }
}
