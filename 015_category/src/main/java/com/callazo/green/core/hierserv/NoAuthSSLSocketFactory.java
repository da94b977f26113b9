/*
 * Builds one TLS context in the constructor and hands every call this class overrides (the
 * cipher-suite lists and each createSocket form) unchanged to that context's factory. All sockets
 * made here therefore share the one context and its settings.
 */
package com.callazo.green.core.hierserv;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

/**
 * The SSL sockets to a peer server: peer servers have certificates of their own making, so the
 * certificate the peer shows is not checked against a trusted authority (the peer proves itself
 * with the token of its own server list instead).
 */
public class NoAuthSSLSocketFactory extends SSLSocketFactory {
    /**
     * The factory of the context made in the constructor; it is set once and never changes, and
     * every override delegates to it.
     */
    private final SSLSocketFactory factory;

    public NoAuthSSLSocketFactory() {
        try {
            // "TLS" lets the installed provider choose the protocol version; the null last
            // argument to init makes the context use its default random source.
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
            factory = context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            // Thrown unchecked, so the constructor declares no security exception and a missing
            // TLS algorithm fails at construction, not at the first connection.
            throw new IllegalStateException("No TLS: " + e.getMessage(), e);
        }
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return factory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return factory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket; autoClose decides whether closing the TLS
        // socket also closes the one beneath it.
        return factory.createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return factory.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return factory.createSocket(address, port, localAddress, localPort);
    }
}
