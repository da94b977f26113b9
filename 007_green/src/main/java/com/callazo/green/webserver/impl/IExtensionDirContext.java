package com.callazo.green.webserver.impl;

import com.callazo.green.extensionsupport.Extension;

/**
 * A Tomcat resource context that serves an extension, so the extension can be found from the
 * web application's class loader.
 */
interface IExtensionDirContext {
    Extension getExtension();
}
