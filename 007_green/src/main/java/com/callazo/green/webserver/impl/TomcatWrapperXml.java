/*
 * Wraps an embedded Tomcat whose layout comes from a server.xml loaded through Catalina, and lets
 * callers start and stop it and attach add-on and extension contexts to its single host. The
 * constructor loads the configuration, checks that it holds exactly one service named
 * TomcatEmbeddedServer and exactly one host, then prunes and validates the configured contexts so
 * only the root and optional webdav contexts remain. New contexts are built by createAddOnContext
 * or createExtensionContext and are placed on the host only when addAddOnContext adds them. start
 * runs the connectors before the server, and stop tears down the connectors first, then stops and
 * destroys the server.
 */
package com.callazo.green.webserver.impl;

import com.callazo.green.common.CJProduct;
import com.callazo.green.extensionsupport.Extension;
import com.callazo.green.tomcat.security.CJFormAuthenticator;
import com.callazo.green.tomcat.security.StandardAuthenticator;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.naming.directory.DirContext;

import org.apache.catalina.Authenticator;
import org.apache.catalina.Container;
import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.Server;
import org.apache.catalina.Service;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.core.StandardHost;
import org.apache.catalina.loader.WebappLoader;
import org.apache.catalina.startup.Catalina;
import org.apache.catalina.startup.ContextConfig;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TomcatWrapperXml implements TomcatWrapper {
    /**
     * Set once in the constructor; findService reads its server again on every call, including
     * from start and stop.
     */
    Catalina catalina;
    /**
     * The engine's default host; every context lookup, addition and removal in this class goes
     * through it.
     */
    Host host;

    public TomcatWrapperXml(File systemDir, String home, boolean supportsWebdav, @Nullable File testConfigFile) {
        // Tomcat resolves its paths relative to the catalina.home property
        String absoluteHome = new File(home).getAbsolutePath();
        System.setProperty("catalina.home", absoluteHome);

        // Without a test config file setConfigFile is not called, so Catalina uses its own default
        // configuration file.
        catalina = loadServer(testConfigFile);
        Service tomcatService = findService();
        Engine engine = findEngine(tomcatService);
        // The host must be found before adjustContexts, which reads and removes its children; any
        // structural mismatch in server.xml surfaces as a RuntimeException from this constructor.
        host = findDefaultHost(engine);

        adjustContexts(systemDir, supportsWebdav);

    }


    @Override
    public void start() throws Exception {
        try {
            // Connectors are started explicitly ahead of the server; on a LifecycleException the
            // whole stop sequence is attempted and the original exception is rethrown.
            startConnectors();
            catalina.getServer().start();
        } catch (LifecycleException e) {
            // Stop the connectors and the server if startup fails
            try {
                stop();
            } catch (Exception e1) {
                // Ignore exceptions during failed start/stop
            }
            throw e;
        }
    }

    @Override
    public void stop() throws Exception {
        // If any connector fails, stopConnectors throws after trying the rest, and the server is
        // then neither stopped nor destroyed.
        stopConnectors();
        catalina.getServer().stop();
        catalina.getServer().destroy();
    }


    @Override
    @NotNull
    public StandardContext getRootContext() {
        // The root context is the child registered under the empty path; construction throws
        // unless it exists with docBase ../../webroot.
        return (StandardContext) host.findChild("");
    }

    @Override
    @Nullable
    public StandardContext getWebdavContext() {
        // Returns null when server.xml configured no /webdav context, or when
        // removeInvalidContexts dropped it because webdav is not supported.
        return (StandardContext) host.findChild("/webdav");
    }

    

    @Override
    @NotNull
    public StandardContext createAddOnContext(@NotNull String contextPath, @NotNull Extension extension) {
        File sourceFile = extension.getSourceFile();

        // For contextPath "shop" the context is mounted at /shop with docBase "shop", and the
        // session cookie below becomes JSESSIONIDshop.
        StandardContext context = createDynamicContext("/" + contextPath, contextPath);
        // Each add-on context gets its own WebappLoader configured to build a WARClassLoader.
        assignClassLoaderToContext(context, WARClassLoader.class);

        // Assign the context resources. The dir contexts implement IExtensionDirContext so that
        // getExtension(ClassLoader) in WebAppExtendedExtensionManager can fetch the
        // extension object via the classloader.
        context.setResources(sourceFile.isDirectory()
                                    ? (DirContext) new WebAppExplodedDirContext(extension)
                                    : (DirContext) new WebAppArchiveDirContext(extension));

        // Assign a client-side session cookie name that is unique for the given context.
        context.setSessionCookieName("JSESSIONID" + contextPath);
        return context;
    }

    @Override
    @NotNull
    public StandardContext createExtensionContext(@NotNull String contextPath, @NotNull Extension extension) {
        File sourceFile = extension.getSourceFile();

        // Unlike add-on contexts, the docBase here is the absolute path of the extension's source
        // file or directory.
        StandardContext context = createDynamicContext("/" + contextPath, sourceFile.getAbsolutePath());
        assignClassLoaderToContext(context, AddOnClassLoader.class);

        // A directory source gets the exploded dir context, anything else the archive one; both
        // carry the Extension so WebAppExtendedExtensionManager.getExtension can map the class
        // loader back to it.
        context.setResources(sourceFile.isDirectory()
                ? (DirContext) new ExtensionExplodedDirContext(extension)
                : (DirContext) new ExtensionArchiveDirContext(extension));

        // Assign a client-side session cookie name that is unique for the given context.
        context.setSessionCookieName("JSESSIONID" + contextPath);
        return context;
    }

    @Override
    @NotNull
    public void addAddOnContext(@NotNull StandardContext context, boolean attachCJFormAuthenticator) {
        // Consider replacing this with a call to Context.setAuthenticatorName()
        if (attachCJFormAuthenticator) {
            // The valve is added before addChild because a started host starts a newly added child
            // right away.
            context.getPipeline().addValve(new CJFormAuthenticator());
        }

        host.addChild(context);
    }



    /**
     * Stops the add-on's context only once it has left the NEW and INITIALIZED states, since
     * contexts in those states were never started; stop failures are printed, not thrown. The
     * context is not removed from the host, and the startup error message is cleared in every
     * case.
     */
    public void disableAddOnContext(AddOnImpl impl) {
        StandardContext context = impl.getContext();
        if (context != null && !context.getState().equals(LifecycleState.INITIALIZED) && !context.getState().equals(LifecycleState.NEW)) {
            try {
                context.stop();
            } catch (LifecycleException e) {
                e.printStackTrace();
            }
        }
        impl.setStartupErrorMessage(null);
    }

    /**
     * Stops at the first connector that fails to start, leaving start to run the cleanup.
     */
    private void startConnectors() throws LifecycleException {
        Service tomcatService = findService();
        for (Connector connector : tomcatService.findConnectors()) {
            connector.start();
        }
    }

    /**
     * Each connector is stopped and then destroyed; only the first failure is rethrown, and later
     * ones are dropped.
     */
    private void stopConnectors() throws LifecycleException {
        LifecycleException firstException = null;
        Service tomcatService = findService();
        for (Connector connector : tomcatService.findConnectors()) {
            try {
                connector.stop();
                connector.destroy();
            } catch (LifecycleException e) {
                // save first exception but try to stop all connectors
                if (firstException == null) firstException = e;
            }
        }
        if (firstException != null) throw firstException;
    }

    /**
     * Catalina.load parses the configuration and initialises the server; the IOException caught
     * here can only come from getCanonicalPath, and it is rethrown unchecked with the test path in
     * the message.
     */
    private Catalina loadServer(File testConfigFile) {
        try {
            Catalina catalina = new Catalina();
            if (testConfigFile != null) {
                catalina.setConfigFile(testConfigFile.getCanonicalPath());
            }
            
            catalina.load();
            return catalina;
        } catch (IOException e) {
            throw new RuntimeException("Error getting path to configuration file " + testConfigFile, e);
        }
    }

    private Engine findEngine(Service tomcatService) {
        return (Engine) tomcatService.getContainer();
    }

    private Host findDefaultHost(Engine engine) {
        // Looks up the host named by the engine's defaultHost attribute and turns off auto-deploy,
        // deploy-on-startup and WAR unpacking, so the host does not deploy webapps by itself.
        StandardHost rootHost = (StandardHost) engine.findChild(engine.getDefaultHost());
        if (rootHost == null) {
            throw new RuntimeException("Failed to find default host \"" + engine.getDefaultHost() + "\" in server.xml");
        }
        rootHost.setAutoDeploy(false);
        rootHost.setDeployOnStartup(false);
        rootHost.setUnpackWARs(false);
        // The host count is checked after the default host is found, so a server.xml with two
        // hosts fails here even when the default one exists.
        if (engine.findChildren().length != 1) {
            throw new RuntimeException("Only the default host is allowed");
        }
        return rootHost;
    }

    private Service findService() {
        // This is a sanity check so this piece of code understands how the server.xml file is built.
        Server tomcat = catalina.getServer();
        // Both the name and the count are checked: a server.xml holding TomcatEmbeddedServer plus
        // any other service still fails.
        Service service = tomcat.findService("TomcatEmbeddedServer");
        if (service == null) {
            throw new RuntimeException("Failed to find TomcatEmbeddedServer service in server.xml");
        }
        if (tomcat.findServices().length != 1) {
            throw new RuntimeException("Too many services defined, only the TomcatEmbeddedServer is allowed");
        }
        return service;
    }

    /**
     * Runs after removeInvalidContexts, so only root and possibly webdav remain. The root docBase
     * must equal ../../webroot ignoring case, while the webdav docBase need only start with it; a
     * default web.xml, when set, must end with webserver/conf/web.xml, and both loaders must be
     * set to build InternalClassLoader.
     */
    private void validateDefaultContexts() {
        // Validate the root and webdav contexts.
        StandardContext rootContext = getRootContext();
        if (rootContext == null) {
            throw new RuntimeException("Root context must exist");
        }
        if (!rootContext.getDocBase().equalsIgnoreCase("../../webroot")) {
            throw new RuntimeException("Root context must be \"../../webroot\", it was \"" + rootContext.getDocBase() + "\"");
        }
        if (rootContext.getDefaultWebXml() != null && !rootContext.getDefaultWebXml().endsWith("webserver/conf/web.xml")) {
            throw new RuntimeException("Root context's web.xml must be \"webserver/conf/web.xml\", it was \"" + rootContext.getDefaultWebXml() + "\"");
        }
        // The cast expects server.xml to give the context a WebappLoader; getLoaderClass names the
        // class that loader will instantiate.
        String loaderClass = ((WebappLoader) rootContext.getLoader()).getLoaderClass();
        if (!InternalClassLoader.class.getName().equals(loaderClass)) {
            throw new RuntimeException("Root context is using the wrong loaderclass of " + loaderClass);
        }

        StandardContext webdavContext = getWebdavContext();
        if (webdavContext != null) {
            if (!webdavContext.getDocBase().startsWith("../../webroot")) {
                throw new RuntimeException("Webdav context must be \"../../webroot\", it was \"" + webdavContext.getDocBase() + "\"");
            }
            if (webdavContext.getDefaultWebXml() != null && !webdavContext.getDefaultWebXml().endsWith("webserver/conf/web.xml")) {
                throw new RuntimeException("Webdav context's web.xml must be \"webserver/webdav_webinf/web.xml\", it was \"" + webdavContext.getDefaultWebXml() + "\"");
            }
            loaderClass = ((WebappLoader) webdavContext.getLoader()).getLoaderClass();
            if (!InternalClassLoader.class.getName().equals(loaderClass)) {
                throw new RuntimeException("Webdav context is using the wrong loaderclass of " + loaderClass);
            }
        }
    }

    /**
     * A context is kept only if it is root (empty path, docBase exactly ../../webroot) or webdav
     * (/webdav path, docBase starting with ../../webroot) with supportsWebdav true. Dropping
     * webdav is silent, while every other removal is logged to stderr and as a fault; for example
     * a /docs context with docBase ../../docs is removed and reported.
     */
    private void removeInvalidContexts(boolean supportsWebdav) {
        
        // Remove any contexts that have been configured in server.xml that are not our root or webdav context
        Container[] contexts = host.findChildren();
        // findChildren returns an array, so removing children inside this loop does not disturb
        // the iteration.
        for (Container context : contexts) {
            StandardContext std = (StandardContext) context;
            boolean rootContext = "".equals(std.getPath()) && std.getDocBase().equals("../../webroot");
            if (!rootContext) {
                boolean webDavContext = "/webdav".equals(std.getPath()) && std.getDocBase().startsWith("../../webroot");
                if (webDavContext) {
                    if (!supportsWebdav) {
                        host.removeChild(context);
                    }
                } else {
                    host.removeChild(context);
                    String errorMsg = "Removed invalid context for=" + std.getPath() + " docbase=" + std.getDocBase();
                    System.err.println(errorMsg);
                    CJProduct.logFault(errorMsg);
                }
            }
        }
    }

    private void adjustContexts(File systemDirectory, boolean supportsWebdav) {
        // Pruning comes first so validation only sees the root and webdav contexts.
        removeInvalidContexts(supportsWebdav);

        validateDefaultContexts();

        setupJarScanner(getRootContext());

        StandardContext webdavContext = getWebdavContext();

        if (webdavContext != null) {
            // The webdav docBase is changed only after validation; for a system directory
            // /data/sys it becomes ../../webroot/sys.
            webdavContext.setDocBase("../../webroot/" + systemDirectory.getName());
            setupJarScanner(webdavContext);
        }
    }


    /**
     * Only a StandardJarScanner is adjusted; any other scanner type is left as configured, and the
     * same scanner object is set back on the context.
     */
    protected void setupJarScanner(StandardContext context) {
        // This prevents the scanner from finding classnames on the classpath that may be added to the webapp
        if (context.getJarScanner() instanceof StandardJarScanner) {
            StandardJarScanner scanner = (StandardJarScanner) context.getJarScanner();
            scanner.setScanAllDirectories(false);
            scanner.setScanAllFiles(false);
            scanner.setScanClassPath(false);
            context.setJarScanner(scanner);
        }
    }
    
    /**
     * The WebappLoader's parent is the loader of this class, and it builds an instance of the
     * named class (WARClassLoader or AddOnClassLoader here) for the context.
     */
    protected void assignClassLoaderToContext(StandardContext context, Class classloaderClass) {
        WebappLoader loader = new WebappLoader(getClass().getClassLoader());
        loader.setLoaderClass(classloaderClass.getName());
        context.setLoader(loader);
    }

    /**
     * Builds a context that is not yet on any host; the ContextConfig listener processes its
     * web.xml during the lifecycle and maps the STANDARD auth method to StandardAuthenticator.
     * Callers then set the loader, resources and session cookie name.
     */
    protected StandardContext createDynamicContext(String path, String docBase) {
        StandardContext context = new StandardContext();
        context.setDocBase(docBase);
        context.setPath(path);
        ContextConfig config = new ContextConfig();
        // Instruct Tomcat to use our own authenticator
        Map<String, Authenticator> authenticators = new HashMap<String, Authenticator>();
        authenticators.put("STANDARD", new StandardAuthenticator());
        config.setCustomAuthenticators(authenticators);
        context.addLifecycleListener(config);
        setupJarScanner(context);
        return context;
    }

    @NotNull
    @Override
    public Service getServiceForTestingONLY() {
        // Looks the service up by name again, without the checks findService performs.
        return catalina.getServer().findService("TomcatEmbeddedServer");
    }
}
