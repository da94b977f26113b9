/*
 * Writes the archives the tests deploy: zip files made from name and content pairs, and the
 * extension.xml descriptor of add-ons.
 */
package com.callazo.green.core.main;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Makes the archives (WAR and add-on files) the tests deploy. */
class Archives {
    /**
     * The smallest web.xml a WAR can carry: the root element only, with namespace and version.
     */
    static final String WEB_XML = "<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"3.0\"/>";

    /** @param namesAndContents entry name, content, entry name, content... */
    static File zip(File file, String... namesAndContents) throws IOException {
        // The parent directories are made first, so a file under a directory that does not exist
        // yet can be written.
        file.getParentFile().mkdirs();
        try (OutputStream out = Files.newOutputStream(file.toPath()); ZipOutputStream zip = new ZipOutputStream(out)) {
            // The array is read in pairs, so it must have an even length: an odd one ends in
            // ArrayIndexOutOfBoundsException. Contents are written as UTF-8.
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return file;
    }

    /**
     * A null licenseId leaves out the license-id element; the vendor is always "Test vendor", as
     * AddOnTest checks.
     */
    static String descriptor(String displayName, String licenseId) {
        return "<extension><display-name>" + displayName + "</display-name><vendor>Test vendor</vendor><version>1.0</version>"
                + (licenseId == null ? "" : "<license-id>" + licenseId + "</license-id>") + "</extension>";
    }
}
