/*
 * Directory context for an unpacked extension that serves its "webapp" subdirectory, so a base of
 * /x/ext becomes /x/ext/webapp.
 */
package com.callazo.green.webserver.impl;

import com.callazo.green.extensionsupport.Extension;

class ExtensionExplodedDirContext extends WebAppExplodedDirContext {
    ExtensionExplodedDirContext(Extension extension) {
        super(extension);
    }

    @Override
    public void setDocBase(String docBase) {
        super.setDocBase(docBase + "/webapp");
    }
}
