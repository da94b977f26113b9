/*
 * Runs one embedded Jetty server for monitoring, built from jetty.xml in the runtime lib
 * directory. startServer configures a new Server from that file, keeps the host of its first
 * connector, and sets that connector's port to the port read through JettyXmlHandler, or to an
 * OS-assigned free port when that one cannot be bound. The chosen port is cached in serverPort,
 * which getPort then returns; the protocol is read once and cached the same way. Port probes run
 * inside doPrivileged when a security manager is installed.
 */
package coldfusion.monitor.jetty.server;

import coldfusion.log.CFLogs;
import coldfusion.monitor.jetty.xml.JettyXmlHandler;
import coldfusion.server.ServiceFactory;
import coldfusion.util.RB;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.xml.XmlConfiguration;

public class MonitoringServer {

    private static MonitoringServer instance = null;
    private int serverPort = 0;
    private String protocol;
    private Server server;
    private File jettyFile = new File(ServiceFactory.getRuntimeService().getLibDir(), "jetty.xml");
    private JettyXmlHandler xmlHandler = null;
    private String serverHost;

    /**
     * This lazy singleton is synchronized, so two threads calling it at once share one
     * instance.
     */
    public static synchronized MonitoringServer getInstance() {
        if (instance == null) {
            instance = new MonitoringServer();
        }
        return instance;
    }

    private MonitoringServer() {
        if (xmlHandler == null) {
            xmlHandler = JettyXmlHandler.getInstance(jettyFile);
        }
    }

    /**
     * Returns at once when the current server is running, started or starting; after stopServer
     * the old instance is none of these, so a new Server is built from the XML again.
     */
    public void startServer() throws Exception {
        if (isRunning()) {
            return;
        }
        server = configureServer();
        // The message is logged before the null check, so it also appears when no server could be
        // configured.
        CFLogs.MONITOR_LOG.info(RB.getString(this, "startServerMsg", String.valueOf(serverPort)));
        try {
            // A null server means jetty.xml is missing or gave no configuration.
            if (server == null) {
                String error = RB.getString(this, "errorServerStart");
                CFLogs.SERVER_LOG.error(error);
                throw new Exception(error);
            }
            server.start();
        } catch (Exception e) {
            CFLogs.SERVER_LOG.error(e);
            throw e;
        }
    }

    private Server configureServer() throws Exception {
        Server server = null;
        try {
            if (jettyFile != null && jettyFile.exists()) {
                XmlConfiguration configuration;
                // The stream is closed in finally whether or not parsing succeeds; configure then
                // works from the parsed XmlConfiguration.
                FileInputStream jettyIn = new FileInputStream(jettyFile);
                try {
                    configuration = new XmlConfiguration(jettyIn);
                } finally {
                    jettyIn.close();
                }
                if (configuration != null) {
                    server = (Server) configuration.configure();
                    Connector[] connectors = server.getConnectors();
                    if (connectors != null && connectors.length > 0) {
                        // Only the first connector is adjusted, and it is cast to ServerConnector;
                        // any further connectors keep their XML ports.
                        ServerConnector serverConnector = (ServerConnector) connectors[0];
                    	serverHost = serverConnector.getHost();
                        // getPort(true) re-reads the port from the XML on each start instead of
                        // reusing the cached value.
                        int port = getPort(true);
                        serverPort = getPortToRun(port);
                        serverConnector.setPort(serverPort);
                    }
                }
            }
            return server;
        } catch (Exception e) {
            CFLogs.SERVER_LOG.error(e);
            throw e;
        }
    }

    // Falls back to any free port when the configured one is taken
    private int getPortToRun(int defaultPort) throws Exception {
        int port = defaultPort;
        try {
            checkIfPortFree(defaultPort);
        } catch (Exception e1) {
            CFLogs.SERVER_LOG.error(e1);
            try {
                // Port 0 makes the OS pick an ephemeral port; a failure here is logged and
                // rethrown to startServer.
                port = getFreeSocketPort(0);
            } catch (Exception e) {
                CFLogs.SERVER_LOG.error(e);
                throw e;
            }
        }
        return port;
    }

    private synchronized void checkIfPortFree(final int portToTry) throws Exception {
        if (System.getSecurityManager() == null) {
            portCheck(portToTry);
        } else {
            try {
                AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    public Object run() throws Exception {
                        portCheck(portToTry);
                        return new Integer(0);
                    }
                });
            } catch (PrivilegedActionException ex) {
                // Unwrapping gives callers the probe's own exception instead of the
                // privileged-action wrapper.
                throw ex.getException();
            }
        }
    }

    /**
     * Binding and closing a ServerSocket is the probe: the constructor throws when the port is in
     * use, which getPortToRun catches.
     */
    private void portCheck(int portToTry) throws IOException {
        ServerSocket soc = new ServerSocket(portToTry);
        soc.close();
    }

    /**
     * Returns the port actually bound, which differs from portToTry only when portToTry is 0.
     */
    public int getFreeSocketPort(final int portToTry) throws Exception {
        int serverPort = 0;
        ServerSocket soc;
        if (System.getSecurityManager() == null) {
            soc = new ServerSocket(portToTry);
            serverPort = soc.getLocalPort();
            soc.close();
        } else {
            try {
                return (Integer) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    public Object run() throws Exception {

                        ServerSocket soc = new ServerSocket(portToTry);
                        int serverPort = soc.getLocalPort();
                        soc.close();
                        return new Integer(serverPort);
                    }
                });
            } catch (PrivilegedActionException ex) {
                throw ex.getException();
            }
        }
        return serverPort;
    }

    public boolean isRunning() {
        if (server != null) {
            if (server.isRunning() || server.isStarted() || server.isStarting()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Errors while stopping are logged and swallowed; the server reference is kept, so isRunning
     * reports false afterwards.
     */
    public void stopServer() {
        try {
            if (server != null) {
                CFLogs.MONITOR_LOG.info(RB.getString(this, "stopServerMsg"));
                server.stop();
            }
        } catch (Exception e) {
            CFLogs.SERVER_LOG.error(e);
        }
    }

    public int getPort() {
        return  getPort(false);
    }
    
    /**
     * readXML forces a fresh read; otherwise the XML is read only while serverPort is still 0,
     * before any start has set it.
     */
    private int getPort(boolean readXML) {
        if(serverPort == 0 || readXML){
            serverPort = new Integer(xmlHandler.getPortValue());
        }
        return serverPort;
    }

    public String getProtocol() {
        if (protocol == null) {
            protocol = xmlHandler.getProtocol();
        }
        return protocol;
    }
    
    /**
     * Stays null until configureServer has read the first connector.
     */
    public String getHost() {
        return serverHost;
    }
}
