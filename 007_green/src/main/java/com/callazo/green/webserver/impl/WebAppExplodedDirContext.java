package com.callazo.green.webserver.impl;

import com.callazo.green.extensionsupport.Extension;

import org.apache.naming.resources.FileDirContext;

/**
 * Class used by generic webapp container as root for web-inf/web.xml. We implement the IExtensionDirContext
 * here so this object can be later queried via the classloader (see WebAppExtendedExtensionManager#getExtension)
 */
class WebAppExplodedDirContext extends FileDirContext implements IExtensionDirContext {
    /**
     * Returned unchanged by getExtension. This type serves directory sources;
     * WebAppArchiveDirContext covers WAR files.
     */
    private final Extension extension;

    WebAppExplodedDirContext(Extension extension) {
        this.extension = extension;
    }

    @Override
    public Extension getExtension() {
        return extension;
    }

}
