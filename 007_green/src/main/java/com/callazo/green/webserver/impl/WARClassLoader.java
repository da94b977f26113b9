package com.callazo.green.webserver.impl;

import com.callazo.green.addonsupport.AddOnInfoInternal;

import org.apache.catalina.loader.WebappClassLoader;

public class WARClassLoader extends WebappClassLoader {

    public WARClassLoader(ClassLoader parent) {
        super(parent);
    }

    @Override
    protected void clearReferences() {
        // close any registered autoclosables *before* clearing.
        AddOnInfoInternal addOnInfo = AddOnInfoInternal.getAddOnInfoInternalFor(this);
        // Assumes add-on info exists for this loader. Closables run while the loader's classes are
        // still reachable.
        addOnInfo.closeRegisteredAutoClosables();

        // delegate to WebappClassLoader to finish cleaning up references.
        super.clearReferences();
    }
}
