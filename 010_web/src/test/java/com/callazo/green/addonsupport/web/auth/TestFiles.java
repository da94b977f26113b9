/*
 * Builds the add-on files the authentication tests install in ExtensionManager.addOnsDir:
 * descriptors with an optional provider class, add-ons as directories or as zip archives named
 * name.addon, plus helpers to clear that directory and the authentication.properties activation
 * file and to change a file after the fact. reset deletes the whole add-ons directory, so it has
 * to run before any add-on is made.
 */
package com.callazo.green.addonsupport.web.auth;

import com.callazo.green.common.CJProduct;
import com.callazo.green.extensionsupport.ExtensionManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Comparator;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Add-ons and settings the tests make below the test base directory. */
final class TestFiles {
    private TestFiles() {
    }

    static String descriptor(String displayName, String providerClass) {
        // A null providerClass leaves the provider element out; for example descriptor("Changed",
        // null) gives <extension><display-name>Changed</display-name></extension>, an add-on with
        // no provider.
        return "<extension><display-name>" + displayName + "</display-name>"
                + (providerClass == null ? "" : "<web-operator-provider>" + providerClass + "</web-operator-provider>")
                + "</extension>";
    }

    /** An empty add-ons directory and no activation file. */
    static void reset() throws IOException {
        delete(ExtensionManager.addOnsDir.toPath());
        // Recreated empty because delete removed the directory itself, not only its contents.
        Files.createDirectories(ExtensionManager.addOnsDir.toPath());
        Files.createDirectories(CJProduct.getPropertiesDir().toPath());
        Files.deleteIfExists(activationFile());
    }

    static Path activationFile() {
        return new File(CJProduct.getPropertiesDir(), "authentication.properties").toPath();
    }

    /** An add-on archive (name.addon) holding the descriptor and one page. */
    static File archiveAddOn(String name, String descriptor) throws IOException {
        return archiveAddOn(name, descriptor, null, null);
    }

    /** The same, with one more file (entry) from the disk. */
    static File archiveAddOn(String name, String descriptor, File extraFile, String extraEntry) throws IOException {
        // An existing archive of the same name is overwritten.
        File file = new File(ExtensionManager.addOnsDir, name + ".addon");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file.toPath()))) {
            put(zip, "extension.xml", descriptor);
            put(zip, "webapp/index.html", "<html>" + name + "</html>");
            // extraEntry is the path inside the archive and is only used when extraFile is given.
            if (extraFile != null) {
                zip.putNextEntry(new ZipEntry(extraEntry));
                zip.write(Files.readAllBytes(extraFile.toPath()));
                zip.closeEntry();
            }
        }
        return file;
    }

    /** An add-on directory holding the descriptor and an empty web application. */
    static File directoryAddOn(String name, String descriptor) throws IOException {
        File dir = new File(ExtensionManager.addOnsDir, name);
        // Creating the deepest directory also creates the add-on directory and webapp on the way.
        Files.createDirectories(new File(dir, "webapp/WEB-INF/classes").toPath());
        Files.write(new File(dir, "extension.xml").toPath(), descriptor.getBytes(StandardCharsets.UTF_8));
        return dir;
    }

    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    static void delete(Path path) throws IOException {
        // A missing path is not an error, so reset also works on a first run.
        if (!Files.exists(path))
            return;
        try (Stream<Path> paths = Files.walk(path)) {
            // Reverse order puts a path's children before the path itself, so every directory is
            // already empty when it is deleted.
            for (Path p : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator)
                Files.delete(p);
        }
    }

    static void append(File file, String text) throws IOException {
        // APPEND without CREATE fails when the file does not exist.
        try (OutputStream out = Files.newOutputStream(file.toPath(), StandardOpenOption.APPEND)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
