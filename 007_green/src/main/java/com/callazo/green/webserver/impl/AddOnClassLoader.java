/*
 * Class loader for add-ons that extends the WARClassLoader resource lookup: for a class file not
 * yet loaded, it copies the signing certificates of its jar entry into the resource entry and sets
 * the code base to the context's document base.
 */
package com.callazo.green.webserver.impl;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.jar.JarEntry;

import org.apache.catalina.loader.ResourceEntry;
import org.apache.naming.resources.ProxyDirContext;
import org.apache.naming.resources.Resource;

public class AddOnClassLoader extends WARClassLoader {
    public AddOnClassLoader(ClassLoader parent) {
        super(parent);
    }

    @Override
    protected ResourceEntry findResourceInternal(String name, String path) {
        ResourceEntry re = super.findResourceInternal(name, path);
        if (re!= null && path.endsWith(".class"))
        {
            if (re.loadedClass == null)
            {
                //check if jar is signed by reading the certificates of the jar entry
                for (String repository : repositories)
                {
                    // Each repository is tried in turn; any exception from the lookup or the
                    // reflection is ignored and the loop moves on to the next one.
                    try {
                        Object res = resources.lookup(repository+path);
                        if (res instanceof Resource)
                        {
                            // The jar entry sits in a private field named "entry" of the
                            // resource's runtime class, so it is read by reflection.
                            Field jfi = res.getClass().getDeclaredField("entry");
                            jfi.setAccessible(true);
                            Object jar = jfi.get(res);

                            if (jar instanceof JarEntry)
                            {
                                re.certificates = ((JarEntry)jar).getCertificates();
                            }

                            // Sets the codebase in addition to
                            // WARClassLoader.findResourceInternal(String, String)
                            if(resources instanceof ProxyDirContext) {
                                re.codeBase = new URL("file", null,
                                        ((ProxyDirContext) resources).getDocBase());
                            }
                            // Returns after the first repository that yields a Resource, even when
                            // that resource held no JarEntry.
                            return re;
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        return re;
    }
}
