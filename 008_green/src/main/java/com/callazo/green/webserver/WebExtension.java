package com.callazo.green.webserver;

import com.callazo.green.extensionsupport.Extension;

import javax.servlet.ServletContext;

/**
 * A web application made from an extension (a built-in or an add-on).
 */
public interface WebExtension extends WebApp {
    Extension getExtension();

    String getVersion();

    String getDisplayName();

    String getDescription();

    /**
     * @throws IllegalStateException when the extension is disabled
     */
    String getContextPath();

    /**
     * @throws IllegalStateException when the extension is disabled
     */
    ServletContext getServletContext();

    /**
     * Loads the class named by the extension's descriptor element key with the web application's
     * class loader.
     * @return null when the descriptor has no such element
     */
    Class getProviderClass(String key) throws ClassNotFoundException;
}
