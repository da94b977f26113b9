package com.callazo.green.common;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Finds the message bundles (.properties files) that sit beside pages in a folder of the webroot,
 * such as a graphics folder: the base path ("/app/graphics" or "system/graphics") is taken below
 * the webroot. A bundle on the class path of the same name comes first.
 */
public class PropertyClassLoader extends ClassLoader {
    private final File baseDir;

    public PropertyClassLoader(String basepath) {
        super(PropertyClassLoader.class.getClassLoader());
        String relative = basepath == null ? "" : basepath.replace('\\', '/');
        while (relative.startsWith("/"))
            relative = relative.substring(1);
        baseDir = new File(CJProduct.getWebrootDir(), relative);
    }

    @Override
    protected URL findResource(String name) {
        File file = new File(baseDir, name);
        // a name that climbs out of the base folder is not served
        try {
            if (!file.getCanonicalPath().startsWith(baseDir.getCanonicalPath() + File.separator) || !file.isFile())
                return null;
            return file.toURI().toURL();
        } catch (MalformedURLException e) {
            return null;
        } catch (java.io.IOException e) {
            return null;
        }
    }
}
