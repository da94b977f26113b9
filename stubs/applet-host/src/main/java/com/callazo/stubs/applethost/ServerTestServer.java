/*
 * Stand-in for the web server's server-test servlet at /_common/servlet/lvl5/servertest, which
 * the server-check applet posts to. It listens on loopback only, reads the posted form
 * (&wbs=ID&gzip=true|false), keeps each form, and answers 200 with a line naming the wbs id,
 * gzip-compressed when gzip=true. Other methods get 405.
 *
 * Start: java -cp stubs/applet-host/target/classes com.callazo.stubs.applethost.ServerTestServer [port]
 * (port 8181 by default, the applet host's default code base).
 */
package com.callazo.stubs.applethost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class ServerTestServer {
    public static final String PATH = "/_common/servlet/lvl5/servertest";

    private final HttpServer server;
    private final List<Map<String, String>> forms = Collections.synchronizedList(new ArrayList<>());

    /** Starts listening on 127.0.0.1:port (0 picks a free port). */
    public ServerTestServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The forms posted so far, in order. */
    public List<Map<String, String>> forms() {
        synchronized (forms) {
            return new ArrayList<>(forms);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                ex.sendResponseHeaders(405, -1);
                return;
            }
            Map<String, String> form = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            forms.add(form);
            byte[] body = ("server test passed for wbs " + form.get("wbs")).getBytes(StandardCharsets.UTF_8);
            if ("true".equals(form.get("gzip"))) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
                    gz.write(body);
                }
                body = bos.toByteArray();
            }
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> parse(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return form;
    }

    public static void main(String[] args) throws IOException {
        ServerTestServer s = new ServerTestServer(args.length > 0 ? Integer.parseInt(args[0]) : 8181);
        System.out.println("server test stand-in on http://127.0.0.1:" + s.getPort() + PATH);
    }
}
