/*
 * Adds an Extension's metadata and provider lookup to WebAppImpl for a webapp backed by that
 * extension. It is created with no context, so it reports DISABLED until setContext attaches one,
 * and the context-path and servlet-context getters throw IllegalStateException until then.
 */
package com.callazo.green.webserver.impl;

import com.callazo.green.extensionsupport.Extension;
import com.callazo.green.webserver.WebExtension;

import javax.servlet.ServletContext;

import org.apache.catalina.core.StandardContext;
import org.jdom.Element;

public class WebExtensionImpl extends WebAppImpl implements WebExtension {
    protected final Extension extension;

    public WebExtensionImpl(Extension extension) {
        super(extension.getName(), null);
        this.extension = extension;
    }

    @Override
    public Extension getExtension() {
        return extension;
    }

    public String getVersion() {
        return extension.getVersion();
    }

    public String getDisplayName() {
        return extension.getDisplayName();
    }

    public String getDescription() {
        return extension.getDescription();
    }

    public String getContextPath() {
        StandardContext context = getContext();

        if (context == null) throw new IllegalStateException("Cannot get context name for disabled extension");
        
        return context.getPath();
    }

    public ServletContext getServletContext() {
        StandardContext context = getContext();
        if (context == null) throw new IllegalStateException("Cannot get context name for disabled extension");
        
        return context.getServletContext();
    }

    public Class getProviderClass(String key) throws ClassNotFoundException {
        Element provider = extension.getElement(key);
        // Loads and initialises the class named by the trimmed text of the descriptor element for
        // key, through the webapp's class loader; returns null when no such element exists. When
        // the context is not started getClassLoader is null, so Class.forName uses the bootstrap
        // loader.
        return provider == null ? null : Class.forName(provider.getTextTrim(), true, getClassLoader());
    }
}
