/*
 * Tomcat web application class loader whose clearReferences step does nothing, so references are
 * left untouched when it runs.
 */
package com.callazo.green.webserver.impl;

import org.apache.catalina.loader.WebappClassLoader;

public class InternalClassLoader extends WebappClassLoader {

    //intentionally does not clear references
    @Override
    protected void clearReferences() {

    }

    public InternalClassLoader(ClassLoader parent) {
        super(parent);
    }
}
