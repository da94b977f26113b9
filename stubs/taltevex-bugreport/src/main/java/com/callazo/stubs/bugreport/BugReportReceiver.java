/*
 * Stand-in for the outside bug-report web server that the client manager (024_taltevex,
 * ErrorReport.submit) posts its error reports to. It listens on loopback only, accepts the
 * form POST at /error-report/submit, keeps each report (in memory and, when given a directory,
 * as a numbered text file) and answers 200.
 *
 * Start: java -cp stubs/taltevex-bugreport/target/classes com.callazo.stubs.bugreport.BugReportReceiver [port [dir]]
 * then run the program with -Dclientmanager.errorReportURL=http://127.0.0.1:PORT/error-report/submit
 */
package com.callazo.stubs.bugreport;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BugReportReceiver {
    public static final String PATH = "/error-report/submit";
    /** Fields a report must carry to be accepted. */
    private static final String[] REQUIRED = { "app", "version", "error" };

    private final HttpServer _server;
    private final File _dir;
    private final List<Map<String, String>> _reports = Collections.synchronizedList(new ArrayList<>());

    /** Binds to 127.0.0.1:port (0 picks a free port); dir may be null to keep reports in memory only. */
    public BugReportReceiver(int port, File dir) throws IOException {
        _dir = dir;
        if (dir != null) dir.mkdirs();
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        _server.createContext(PATH, this::handle);
        _server.start();
    }

    public String getURL() {
        return "http://127.0.0.1:" + _server.getAddress().getPort() + PATH;
    }

    public List<Map<String, String>> getReports() {
        synchronized (_reports) { return new ArrayList<>(_reports); }
    }

    public void stop() {
        _server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                answer(ex, 405, "Only POST is accepted\n");
                return;
            }
            Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            for (String f : REQUIRED) {
                if (form.get(f) == null || form.get(f).isEmpty()) {
                    answer(ex, 400, "Missing field: " + f + "\n");
                    return;
                }
            }
            int n;
            synchronized (_reports) {
                _reports.add(form);
                n = _reports.size();
            }
            if (_dir != null) {
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, String> e : form.entrySet())
                    sb.append("== ").append(e.getKey()).append(" ==\n").append(e.getValue()).append('\n');
                Files.writeString(new File(_dir, "report-" + n + ".txt").toPath(), sb.toString());
            }
            answer(ex, 200, "Report " + n + " received from " + form.get("app") + " " + form.get("version") + "\n");
        } finally {
            ex.close();
        }
    }

    /** Decodes an application/x-www-form-urlencoded body, keeping the field order. */
    static Map<String, String> parseForm(String body) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String part : body.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            String v = eq < 0 ? "" : part.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void answer(HttpExchange ex, int code, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File dir = args.length > 1 ? new File(args[1]) : null;
        BugReportReceiver r = new BugReportReceiver(port, dir);
        System.out.println("Bug-report receiver listening at " + r.getURL());
    }
}
