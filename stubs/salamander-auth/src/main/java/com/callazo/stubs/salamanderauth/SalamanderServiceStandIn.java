/*
 * Answers SOAP RPC posts on the loopback address. handle reads the body and passes it to respond,
 * which parses it with DOCTYPE declarations refused. respond takes the first element child of the
 * SOAP Body as the operation and that element's child elements, in order, as string arguments,
 * then wraps the result in an RPC-style string return. An exception from reading or parsing
 * becomes an HTTP 500 answer carrying a SOAP Server fault. validateUserPrivilege looks the user up
 * in the Properties given at construction and splits the entry on | into exactly three fields; an
 * unknown user, a wrong password or a malformed entry gets empty authorizations, not a fault.
 */
package com.callazo.stubs.salamanderauth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the vendor's SalamanderService web service (an Axis JWS service reached by SOAP
 * RPC at ".../axis/SalamanderService.jws"), which the library code logs users in with. It listens
 * on the loopback address only and answers two operations:
 * <ul>
 * <li>ping: "salamander_service_available";</li>
 * <li>validateUserPrivilege(user, password, authentication type): the XML string
 * &lt;result username authentication_type private_authorization public_authorization/&gt;, with
 * the authorizations of the user when the password matches, else empty ones.</li>
 * </ul>
 * The users come from a properties file: user = password | private authorization | public
 * authorization.
 */
public class SalamanderServiceStandIn {
    public static final String PATH = "/axis/SalamanderService.jws";
    private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    private final Properties users;
    private HttpServer server;

    public SalamanderServiceStandIn(Properties users) {
        this.users = users;
    }

    /** Starts listening on the loopback address (port 0 picks a free one). */
    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + PATH;
    }

    public void stop() {
        if (server != null)
            server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] answer;
        int status = 200;
        try (InputStream in = exchange.getRequestBody()) {
            answer = respond(in.readAllBytes()).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 500;
            answer = fault(e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /** The SOAP response to a SOAP RPC request. */
    String respond(byte[] request) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request));
        Element body = (Element) document.getElementsByTagNameNS(SOAP_ENV, "Body").item(0);
        Element operation = firstElement(body);
        if (operation == null)
            throw new IllegalArgumentException("No operation in the request");
        String name = operation.getLocalName();
        List<String> arguments = new ArrayList<String>();
        for (Node child = operation.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE)
                arguments.add(child.getTextContent());
        }
        String result;
        if (name.equals("ping"))
            result = "salamander_service_available";
        else if (name.equals("validateUserPrivilege") && arguments.size() == 3)
            result = validateUserPrivilege(arguments.get(0), arguments.get(1), arguments.get(2));
        else
            throw new IllegalArgumentException("Unknown operation " + name);
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soapenv:Envelope xmlns:soapenv=\"" + SOAP_ENV + "\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body>"
                + "<ns1:" + name + "Response soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\""
                + " xmlns:ns1=\"urn:SalamanderService\"><" + name + "Return xsi:type=\"xsd:string\">" + escape(result)
                + "</" + name + "Return></ns1:" + name + "Response></soapenv:Body></soapenv:Envelope>";
    }

    /** The user's authorizations when the password matches the configured one, else empty ones. */
    String validateUserPrivilege(String userName, String password, String authenticationType) {
        String entry = users.getProperty(userName);
        String privateAuthorization = "";
        String publicAuthorization = "";
        if (entry != null) {
            String[] parts = entry.split("\\|", -1);
            if (parts.length == 3 && parts[0].equals(password)) {
                privateAuthorization = parts[1];
                publicAuthorization = parts[2];
            }
        }
        return "<result username=\"" + escape(userName) + "\" authentication_type=\"" + escape(authenticationType)
                + "\" private_authorization=\"" + escape(privateAuthorization) + "\" public_authorization=\""
                + escape(publicAuthorization) + "\"/>";
    }

    private static Element firstElement(Element parent) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE)
                return (Element) child;
        }
        return null;
    }

    private static String fault(String message) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soapenv:Envelope xmlns:soapenv=\"" + SOAP_ENV + "\"><soapenv:Body>"
                + "<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>" + escape(String.valueOf(message))
                + "</faultstring></soapenv:Fault></soapenv:Body></soapenv:Envelope>";
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Usage: SalamanderServiceStandIn port users.properties */
    public static void main(String[] args) throws Exception {
        Properties users = new Properties();
        try (InputStream in = new FileInputStream(new File(args[1]))) {
            users.load(in);
        }
        SalamanderServiceStandIn standIn = new SalamanderServiceStandIn(users);
        standIn.start(Integer.parseInt(args[0]));
        System.out.println("SalamanderService stand-in listening at " + standIn.getUrl());
    }
}
