/*
 * Operations the server needs from embedded Tomcat: the root and optional webdav contexts,
 * creating contexts for extensions, registering a created context with its form-login flag, and
 * starting and stopping.
 */
package com.callazo.green.webserver.impl;

import com.callazo.green.extensionsupport.Extension;

import org.apache.catalina.Service;
import org.apache.catalina.core.StandardContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TomcatWrapper {
    @NotNull
    StandardContext getRootContext();

    @Nullable
    StandardContext getWebdavContext();

    /**
     * TomcatServerImpl uses this only for add-ons located directly in the web-apps directory;
     * other add-ons and all built-ins go through createExtensionContext.
     */
    @NotNull
    StandardContext createAddOnContext(@NotNull String contextName, @NotNull Extension addOn);

    @NotNull
    StandardContext createExtensionContext(@NotNull String contextName, @NotNull Extension extension);

    void addAddOnContext(@NotNull StandardContext addOn, boolean usesFormAuthentication);

    /**
     * testing method - should NOT be used as part of normal production
     * @return the org.apache.catalina.Service
     */
    @NotNull
    Service getServiceForTestingONLY();

    void start() throws Exception;

    void stop() throws Exception;
}
