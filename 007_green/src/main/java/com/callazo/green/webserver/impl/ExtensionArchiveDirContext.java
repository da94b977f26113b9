package com.callazo.green.webserver.impl;

import com.callazo.green.common.CJProduct;
import com.callazo.green.extensionsupport.Extension;

import java.util.jar.JarFile;

import javax.naming.CompositeName;
import javax.naming.InvalidNameException;
import javax.naming.Name;

import org.apache.naming.resources.WARDirContext;

/**
 * This class allows us to change the defaults of tomcat WebApp like structure to support extensions
 */
class ExtensionArchiveDirContext extends WebAppArchiveDirContext {

    ExtensionArchiveDirContext(Extension extension) {
        super(extension);
    }

    /**
     * Opens the archive, then narrows the visible entries to its "webapp" directory; an archive
     * without one has its jar released and is refused, so its web application does not start.
     */
    public void setDocBase(String docBase) {
        // Open the archive referenced by this document base
        try {
            base = new JarFile(docBase);
        } catch (Exception e) {
            // A file that cannot be opened as a jar becomes an IllegalArgumentException with the
            // invalid-war message.
            throw new IllegalArgumentException
                    (sm.getString("warResources.invalidWar", new Object[]{e.getMessage()}));
        }

        // Save the document root
        this.docBase = docBase;
        loadEntries();

        WARDirContext.Entry webapp = getDirEntry("webapp");
        //if webapp directory is present, then this is the web application and base is the webapp path
        if (webapp != null)
            entries = webapp;
        else {
            release();  //cleanup base
            throw new IllegalArgumentException("No webapp directory in " + docBase);
        }
    }

    private WARDirContext.Entry getDirEntry(String name) {
        try {
            final WARDirContext.Entry entry = treeLookup(getEscapedJndiName(name));
            // A missing entry, or a plain file named "webapp", is rejected, so only a directory is
            // used as the web root.
            if (entry == null || !entry.getEntry().isDirectory()) {
                return null;     // only directories are accepted
            }
            return entry;
        } catch (final InvalidNameException e) {
            CJProduct.logFault("Unexpected error", e);
            return null;
        }
    }

    private Name getEscapedJndiName(final String name) throws InvalidNameException {
        // Both quote characters are quoting syntax in composite names, so single quotes are
        // escaped and double quotes dropped before parsing.
        return new CompositeName(name.replace("'", "\\'").replace("\"", ""));
    }
}
