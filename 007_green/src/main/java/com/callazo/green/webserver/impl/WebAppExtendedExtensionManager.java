/*
 * Finds webapp add-ons for the extension framework and maps a running webapp's class loader back
 * to its Extension. findAddons adds to the base result every subdirectory and .war file in the
 * webapps directory whose name, without extension for files, is enabled, and createExtension falls
 * back to the same naming for sources directly inside that directory. getExtension reads the
 * Extension that TomcatWrapperXml attached to the context's dir context.
 */
package com.callazo.green.webserver.impl;

import com.callazo.green.common.FileHelper;
import com.callazo.green.extensionsupport.Extension;
import com.callazo.green.extensionsupport.ExtensionManager;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.naming.directory.DirContext;

import org.apache.catalina.loader.WebappClassLoader;
import org.apache.naming.resources.ProxyDirContext;

public class WebAppExtendedExtensionManager extends ExtensionManager {
    private File webappsDir;

    public WebAppExtendedExtensionManager(File webappsDir) {
        super("webapp");
        this.webappsDir = webappsDir;
    }

    @Override
    public Set<Extension> findAddons(Collection<String> enabledAddons) {
        Set<Extension> addons = super.findAddons(enabledAddons);

        List<File> dirsAndFiles = new ArrayList<File>();

        // listFiles returns null when the directory is missing or cannot be read, so both listings
        // are null-checked.
        File[] dirs = webappsDir.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        });
        if (dirs != null) {
            dirsAndFiles.addAll(Arrays.asList(dirs));
        }
        File[] addonFiles = webappsDir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                // Matching is case-insensitive, so app.WAR also counts; a directory foo and a file
                // foo.war both produce an add-on named foo.
                return name.toLowerCase().endsWith(".war");
            }
        });
        if (addonFiles != null) {
            dirsAndFiles.addAll(Arrays.asList(addonFiles));
        }

        for (File file : dirsAndFiles) {
            String name = file.isDirectory() ? file.getName() : FileHelper.getFileNameMinusExtension(file.getName());
            // A null enabledAddons means every add-on found here is enabled.
            if (enabledAddons == null || enabledAddons.contains(name)) {
                addons.add(createAddOn(name, file, true));
            }
        }

        return addons;
    }

    @Override
    public Extension createExtension(File sourceFile) {
        Extension extension = super.createExtension(sourceFile);
        // Only used when the base class builds no extension, and only for sources whose parent is
        // the webapps directory.
        if (extension == null && sourceFile.getParentFile().equals(webappsDir)) {
            String name = sourceFile.isDirectory() ? sourceFile.getName() : FileHelper.getFileNameMinusExtension(sourceFile.getName());
            extension = createAddOn(name, sourceFile, true);
        }
        return extension;
    }

    public Extension getExtension(ClassLoader classloader) {
        if ( classloader instanceof WebappClassLoader )
        {

            WebappClassLoader warLoader = (WebappClassLoader) classloader;
            DirContext dirContext = warLoader.getResources();

            // resources might be either a ProxyDirContext or directly a IExtensionDirContext
            if (dirContext instanceof ProxyDirContext) {
                dirContext = ((ProxyDirContext) dirContext).getDirContext();
            }
            if (dirContext instanceof IExtensionDirContext) {
                return ((IExtensionDirContext) dirContext).getExtension();
            }
        }
        // Returns null for loaders that are not webapp loaders, or whose resources carry no
        // Extension.
        return null;
    }

}
