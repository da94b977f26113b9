package com.callazo.green.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs files into a zip archive. Entries are named by their path relative to a base directory
 * (with '/' separators); a file outside the base directory keeps its own name.
 */
public class Zipper {

    /** @throws java.io.UncheckedIOException when a file can't be read or the archive can't be written */
    public void zip(File zipFile, List<String> filePaths, File baseDirectory) {
        String base = baseDirectory.getAbsoluteFile().toPath().normalize().toString();
        try (OutputStream out = new FileOutputStream(zipFile); ZipOutputStream zip = new ZipOutputStream(out)) {
            for (String path : filePaths) {
                File file = new File(path).getAbsoluteFile();
                String name = file.toPath().normalize().toString();
                if (name.startsWith(base + File.separator))
                    name = name.substring(base.length() + 1);
                else
                    name = file.getName();
                zip.putNextEntry(new ZipEntry(name.replace(File.separatorChar, '/')));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new java.io.UncheckedIOException("Cannot write " + zipFile, e);
        }
    }
}
