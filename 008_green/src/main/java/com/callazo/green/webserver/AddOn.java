package com.callazo.green.webserver;

import java.io.File;

/**
 * An add-on is a web extension that also reports a vendor, plus the location and byte size of its
 * public and data directories.
 */
public interface AddOn extends WebExtension {

    /**
     * Returns the Vendor name of the add-on.
     * @return the vendor
     */
    String getVendor();

    /**
     * Returns the public directory for the add-on.
     * @return the public file location
     */
    File getPublicDir();

    /**
     * Returns the size, in bytes, of the static "public" content for the add-on.
     * @return the size, in bytes
     */
    long getPublicDirSize();

    /**
     * Returns the data directory for the add-on.
     * @return the data directory
     */
    File getDataDir();

    /**
     * Returns the size, in bytes, of the data directory for the add-on
     * @return the size, in bytes
     */
    long getDataDirSize();
}
