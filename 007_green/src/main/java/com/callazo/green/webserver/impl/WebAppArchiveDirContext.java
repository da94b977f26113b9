package com.callazo.green.webserver.impl;

import com.callazo.green.extensionsupport.Extension;

import org.apache.naming.resources.WARDirContext;

/**
 * Class used by generic webapp container as root for web-inf/web.xml. We implement the IExtensionDirContext
 * here so this object can be later queried via the classloader (see WebAppExtendedExtensionManager#getExtension)
 */
class WebAppArchiveDirContext extends WARDirContext implements IExtensionDirContext {
    /**
     * Returned unchanged by getExtension. This type serves WAR-file sources;
     * WebAppExplodedDirContext covers directories.
     */
    private final Extension extension;

    WebAppArchiveDirContext(Extension extension) {
        this.extension = extension;
    }

    @Override
    public Extension getExtension() {
        return extension;
    }

}
