package com.callazo.green.webserver;

import com.callazo.green.modulesupport.context.ApplicationContextFactory;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Organizes access to the tomcat server reference.
 */
public class TomcatServerSingleton {
    /**
     * Holds null until init runs. The atomic reference makes a server set by init on one thread
     * visible to get on any other thread.
     */
    private static final AtomicReference<TomcatServer> serverRef = new AtomicReference<TomcatServer>();

    /**
     * Only the static members are meant to be used.
     */
    private TomcatServerSingleton() {
    }

    /**
     * Initialize the global tomcat server instance
     * @return the initialized TomcatServer
     */
    @NotNull
    public static TomcatServer init(WebserverSettingsManager webserverSettings, File webAppsDir, File addOnsDir, File systemDirectory, boolean enableWebdav, boolean autoReloadInternalWebapps) {
        // Every call replaces the stored server with a new "tomcatServer" bean. The arguments are
        // passed to the bean in exactly this order.
        serverRef.set(ApplicationContextFactory.getBean(TomcatServer.class, "tomcatServer", new Object[]{webserverSettings, webAppsDir, addOnsDir, systemDirectory, enableWebdav, autoReloadInternalWebapps}));
        return serverRef.get();
    }


     /**
     * Returns the global server instance or null if the server is not available
     * @return the instance
     */
    @Nullable
    public static TomcatServer get() {
        return serverRef.get();
    }
}
