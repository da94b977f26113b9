/*
 * Spring configuration that assembles the web server: each request for the prototype-scoped bean
 * builds a new XML-configured Tomcat wrapper under the system directory and passes it, with the
 * settings, directories and flags, to TomcatServerImpl.
 */
package com.callazo.green.webserver;

import com.callazo.green.webserver.impl.TomcatServerImpl;
import com.callazo.green.webserver.impl.TomcatWrapper;
import com.callazo.green.webserver.impl.TomcatWrapperXml;

import java.io.File;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

/**
 * Configuration Class for Springs. Provides the various configuration entities used.
 */
@Configuration
public class WebserverConfig {

    private static final String WEBSERVER_HOME = "webserver";

    @Bean
    @Scope("prototype")
    public TomcatServer tomcatServer(WebserverSettingsManager webserverSettings, File webAppsDir, File addOnsDir, File systemDirectory, boolean enableWebdav,boolean autoReloadInternalWebapps) {
        // The server.xml file comes from the settings manager, and the wrapper's home is the
        // "webserver" directory name.
        TomcatWrapper tomcatWrapper = new TomcatWrapperXml(systemDirectory, WEBSERVER_HOME, enableWebdav, webserverSettings.getServerXmlFile());
        boolean enableAppSecurity = webserverSettings.isApplicationSecurityEnabled();
        return new TomcatServerImpl(tomcatWrapper, webserverSettings, webAppsDir, addOnsDir,autoReloadInternalWebapps,enableAppSecurity);
    }
}
