// Stand-in for the outside HTML-to-PDF service ("PDFg service manager") that 004_coldfusion talks to.
// It listens on a loopback address given by the caller and answers, under /PDFgServlet/:
//   POST action=register&serverid=..   -> 200, body = RSA/PKCS1 encryption of a new 8-byte session id
//                                         with the public key it was given
//   POST action=unregister&serverid=.. -> 200, the session is forgotten
//   POST action=convert&serverid&authtoken&conversionrequest
//                                      -> 200 application/pdf (the page rendered by openhtmltopdf), or
//                                         401 when the auth token is not one made with the session id
//   GET  .../verify                    -> 200
package com.callazo.stubs.pdfgservice;

import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Serves the PDFg protocol from a JDK HttpServer on a cached thread pool, and handle dispatches
 * each request by its method and its form's action field. Register stores a random long per server
 * id in the sessions map. Convert looks that long up and accepts the auth token only if it
 * decrypts, keyed by the long's decimal text, to a long. Conversion applies the first
 * PDFOperation's settings, lets each PDFTask override them, renders each SourceURL through jsoup
 * and openhtmltopdf, merges the parts with PDFBox, and may write the PDF to DestFile. Exceptions
 * become a 500 response carrying the message.
 */
public class PdfgServiceStandIn implements Closeable {

    public static final String CONTEXT = "/PDFgServlet/";

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final PublicKey publicKey;
    private final Map<String, Long> sessions = new ConcurrentHashMap<String, Long>();
    private final SecureRandom random = new SecureRandom();

    /** Binds to host:port (port 0 picks a free one); the public key is the one the client's private key matches. */
    public PdfgServiceStandIn(String host, int port, BigInteger modulus, BigInteger publicExponent) throws Exception {
        publicKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, publicExponent));
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext(CONTEXT, this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            if ("GET".equals(ex.getRequestMethod())) {
                if (ex.getRequestURI().getPath().endsWith("/verify")) {
                    send(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.US_ASCII));
                } else {
                    send(ex, 404, "text/plain", new byte[0]);
                }
                return;
            }
            Map<String, String> form = parseForm(readAll(ex.getRequestBody()));
            String action = form.get("action");
            String serverId = form.get("serverid");
            if (serverId == null || action == null) {
                send(ex, 400, "text/plain", new byte[0]);
            } else if (action.equals("register")) {
                long session = random.nextLong();
                sessions.put(serverId, Long.valueOf(session));
                Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                rsa.init(Cipher.ENCRYPT_MODE, publicKey);
                send(ex, 200, "application/octet-stream", rsa.doFinal(ByteBuffer.allocate(8).putLong(session).array()));
            } else if (action.equals("unregister")) {
                sessions.remove(serverId);
                send(ex, 200, "text/plain", new byte[0]);
            } else if (action.equals("convert")) {
                Long session = sessions.get(serverId);
                if (session == null || !tokenValid(form.get("authtoken"), String.valueOf(session))) {
                    send(ex, 401, "text/plain", new byte[0]);
                    return;
                }
                String request = form.get("conversionrequest");
                if (request == null) {
                    send(ex, 400, "text/plain", new byte[0]);
                    return;
                }
                send(ex, 200, "application/pdf", convert(request));
            } else {
                send(ex, 400, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The client sends a random number, AES/CBC encrypted with the session id as seed (UTF-8,
     * cut or '#'-padded to 16 bytes), as Base64 of IV followed by the ciphertext.
     */
    static boolean tokenValid(String token, String seed) {
        if (token == null) {
            return false;
        }
        try {
            byte[] key = Arrays.copyOf(seed.getBytes(StandardCharsets.UTF_8), 16);
            for (int i = seed.getBytes(StandardCharsets.UTF_8).length; i < 16; i++) {
                key[i] = (byte) '#';
            }
            byte[] data = Base64.getDecoder().decode(token);
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
            Long.parseLong(new String(aes.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Renders the request's page, or each of its PDFTask sections in turn, into one PDF. */
    byte[] convert(String requestXml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        Element op = (Element) f.newDocumentBuilder()
                .parse(new ByteArrayInputStream(requestXml.getBytes(StandardCharsets.UTF_8)))
                .getElementsByTagName("PDFOperation").item(0);
        Map<String, String> common = settings(op);
        List<byte[]> parts = new ArrayList<byte[]>();
        NodeList tasks = op.getElementsByTagName("PDFTask");
        if (tasks.getLength() == 0) {
            parts.add(render(common));
        }
        for (int i = 0; i < tasks.getLength(); i++) {
            Map<String, String> section = new HashMap<String, String>(common);
            section.putAll(settings((Element) tasks.item(i)));
            parts.add(render(section));
        }
        byte[] pdf = parts.get(0);
        if (parts.size() > 1) {
            PDFMergerUtility merger = new PDFMergerUtility();
            for (byte[] part : parts) {
                merger.addSource(new RandomAccessReadBuffer(part));
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            merger.setDestinationStream(out);
            merger.mergeDocuments(IOUtils.createMemoryOnlyStreamCache());
            pdf = out.toByteArray();
        }
        String dest = common.get("DestFile");
        if (dest != null) {
            File file = new File(dest);
            if (file.exists() && !"true".equalsIgnoreCase(common.get("Overwrite"))) {
                throw new IOException("The file " + dest + " exists.");
            }
            Files.write(file.toPath(), pdf);
        }
        return pdf;
    }

    private static Map<String, String> settings(Element parent) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "Setting".equals(n.getNodeName())) {
                map.put(((Element) n).getAttribute("name"), ((Element) n).getAttribute("value"));
            }
        }
        return map;
    }

    private static byte[] render(Map<String, String> s) throws Exception {
        String source = s.get("SourceURL");
        if (source == null) {
            throw new IOException("No SourceURL");
        }
        URLConnection con = new URL(source).openConnection();
        if (s.get("AuthUser") != null) {
            String cred = s.get("AuthUser") + ":" + (s.get("AuthPassword") == null ? "" : s.get("AuthPassword"));
            con.setRequestProperty("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(cred.getBytes(StandardCharsets.UTF_8)));
        }
        String base = s.get("BaseURL") != null ? s.get("BaseURL") : source;
        org.jsoup.nodes.Document doc;
        try (InputStream in = con.getInputStream()) {
            if ("text/plain".equalsIgnoreCase(s.get("MimeType"))) {
                doc = Jsoup.parse("<html><head></head><body></body></html>");
                doc.body().appendElement("pre").text(new String(readAll(in), StandardCharsets.UTF_8));
            } else {
                doc = Jsoup.parse(in, null, base);
            }
        }
        double w = number(s.get("PageWidth"), 612);
        double h = number(s.get("PageHeight"), 792);
        if ("landscape".equalsIgnoreCase(s.get("Orientation")) == (w < h)) {
            double t = w;
            w = h;
            h = t;
        }
        String css = "@page { size: " + w + "pt " + h + "pt; margin: " + number(s.get("MarginTop"), 36) + "pt "
                + number(s.get("MarginRight"), 36) + "pt " + number(s.get("MarginBottom"), 36) + "pt "
                + number(s.get("MarginLeft"), 36) + "pt; }";
        doc.head().prependElement("style").text(css);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PdfRendererBuilder builder = new PdfRendererBuilder();
        builder.withW3cDocument(new W3CDom().fromJsoup(doc), base);
        builder.toStream(out);
        builder.run();
        return out.toByteArray();
    }

    private static double number(String value, double fallback) {
        return value == null || value.isEmpty() ? fallback : Double.parseDouble(value);
    }

    private static Map<String, String> parseForm(byte[] body) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        for (String pair : new String(body, StandardCharsets.ISO_8859_1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "ISO-8859-1"),
                        URLDecoder.decode(pair.substring(eq + 1), "ISO-8859-1"));
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Runs the stand-in until it is stopped: {@code <host> <port> <public key file>}, the file
     * holding the RSA modulus and public exponent in decimal, one per line.
     */
    public static void main(String[] args) throws Exception {
        List<String> lines = Files.readAllLines(new File(args[2]).toPath());
        PdfgServiceStandIn service = new PdfgServiceStandIn(args[0], Integer.parseInt(args[1]),
                new BigInteger(lines.get(0).trim()), new BigInteger(lines.get(1).trim()));
        System.out.println("PDFg service stand-in on " + args[0] + ":" + service.getPort() + CONTEXT);
    }
}
