package com.callazo.green.core.main;

import java.io.IOException;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Assertions;

/** A browser for the tests: keeps cookies, does not follow redirects. */
class Http {
    /**
     * Redirect.NEVER is what lets login see the 3xx reply and its Location header instead of the
     * page it points to.
     */
    final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager())
            .followRedirects(HttpClient.Redirect.NEVER).build();
    final String base;
    /** The User-Agent sent (a desktop browser's: the web UI's login answers those); null for the client's own. */
    String userAgent = BROWSER;

    Http(int port) {
        base = "http://127.0.0.1:" + port;
    }

    /** A desktop browser's User-Agent (see UIDetective). */
    static final String BROWSER = "Mozilla/5.0 (X11; Linux x86_64; rv:128.0) Gecko/20100101 Firefox/128.0";

    private HttpRequest.Builder request(String path) {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(base + path));
        return userAgent == null ? builder : builder.header("User-Agent", userAgent);
    }

    /**
     * Binding port 0 lets the system choose a free port; the socket is closed on return, and only
     * the number is handed to the server.
     */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    HttpResponse<String> get(String path) throws Exception {
        return client.send(request(path).build(), HttpResponse.BodyHandlers.ofString());
    }

    HttpResponse<String> get(String path, String user, String password) throws Exception {
        String credentials = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        // This request is built without request(), so it sends no User-Agent header of its own,
        // only the Authorization header.
        return client.send(HttpRequest.newBuilder(URI.create(base + path)).header("Authorization", "Basic " + credentials).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** Logs in through the login page; the id (wbs) of the browser session the answer leads to. */
    String login(String user, String password) throws Exception {
        get("/~index");
        HttpResponse<String> login = post("/?language=en", "name", user, "pass", LoginPathTest.encoded(password), "touchscr", "false");
        // For a Location such as "/_common/lvl5/main.jsp?wbs=12", the first group is "12". A reply
        // without a Location header falls to the empty string, so the assertion fails and reports
        // the status and body.
        Matcher m = Pattern.compile("main\\.jsp\\?wbs=(\\d+)").matcher(login.headers().firstValue("Location").orElse(""));
        Assertions.assertTrue(m.find(), login.statusCode() + " " + login.body());
        return m.group(1);
    }

    HttpResponse<String> post(String path, String... namesAndValues) throws Exception {
        StringJoiner form = new StringJoiner("&");
        // Arguments are read in name/value pairs, and only the values are URL-encoded: ("a", "x
        // y") gives "a=x+y". An odd count makes the last name read past the end of the array.
        for (int i = 0; i < namesAndValues.length; i += 2)
            form.add(namesAndValues[i] + "=" + URLEncoder.encode(namesAndValues[i + 1], StandardCharsets.UTF_8));
        return client.send(request(path)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form.toString())).build(), HttpResponse.BodyHandlers.ofString());
    }
}
