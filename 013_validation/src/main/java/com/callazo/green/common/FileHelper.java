package com.callazo.green.common;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * File name and stream helpers.
 */
public class FileHelper {
    private FileHelper() {
    }

    /** "app.war" gives "app"; a name without a dot is returned unchanged. */
    public static String getFileNameMinusExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? fileName : fileName.substring(0, dot);
    }

    public static InputStream getStreamFromFile(File file) throws IOException {
        return new BufferedInputStream(new FileInputStream(file));
    }

    /** The whole content of the file. */
    public static byte[] getFileContentsAsByteArray(File file) throws IOException {
        return java.nio.file.Files.readAllBytes(file.toPath());
    }

    /** Copies everything left in the input to the output; neither stream is closed. */
    public static void streamCopy(InputStream in, java.io.OutputStream out) throws IOException {
        in.transferTo(out);
    }

    public static void closeQuiet(Closeable closeable) {
        CJFileUtils.closeQuiet(closeable);
    }

    /**
     * The files (not directories) below dir whose names match the regular expression, sorted by
     * name within each directory; a missing directory gives an empty list.
     * @param recursive whether subdirectories are searched
     */
    public static List<File> findFiles(File dir, String nameRegex, boolean recursive) {
        List<File> found = new ArrayList<File>();
        findFiles(dir, Pattern.compile(nameRegex), recursive, found);
        return found;
    }

    private static void findFiles(File dir, Pattern pattern, boolean recursive, List<File> found) {
        File[] children = dir.listFiles();
        if (children == null)
            return;
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                if (recursive)
                    findFiles(child, pattern, true, found);
            } else if (pattern.matcher(child.getName()).matches()) {
                found.add(child);
            }
        }
    }

    /** Deletes a file or a directory with all its content; a missing file is no error. */
    public static void delete(File file) throws IOException {
        CJFileUtils.delete(file);
    }

    /**
     * Copies the file, making the destination's directory when needed.
     * @param overwrite whether an existing destination is replaced; when false it is left as it is
     * @param preserveLastModified whether the copy keeps the source's modification time
     */
    public static void fileCopy(File source, File destination, boolean overwrite, boolean preserveLastModified) throws IOException {
        if (destination.exists() && !overwrite)
            return;
        File parent = destination.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
            throw new IOException("Cannot create directory " + parent);
        if (preserveLastModified)
            Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        else
            Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Writes the entry of the given name from a zip stream into the directory, keeping its name.
     * @param overwrite whether an existing file is replaced; when false it is left as it is
     * @return the file written (or left), null when the zip has no such entry
     */
    public static File extractEntryToFile(String entryName, InputStream zipStream, File directory, boolean overwrite) throws IOException {
        java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(zipStream);
        for (java.util.zip.ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
            if (entry.isDirectory() || !entry.getName().equals(entryName))
                continue;
            File target = new File(directory, new File(entryName).getName());
            if (target.exists() && !overwrite)
                return target;
            if (!directory.isDirectory() && !directory.mkdirs())
                throw new IOException("Cannot create directory " + directory);
            Files.copy(zip, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return target;
        }
        return null;
    }

    /** Deletes a directory with all its content; false tells that something could not be deleted. */
    public static boolean deleteDirectory(File directory) {
        return CJFileUtils.deleteDirectory(directory);
    }

    /** The path of the file below the directory, with '/' separators ("a/b.txt"); null when it is not below it. */
    public static String getRelativePath(File directory, File file) {
        java.nio.file.Path dir = directory.getAbsoluteFile().toPath().normalize();
        java.nio.file.Path path = file.getAbsoluteFile().toPath().normalize();
        if (!path.startsWith(dir))
            return null;
        return dir.relativize(path).toString().replace(File.separatorChar, '/');
    }

    /** The value updatePropertyFile takes as "remove this property". */
    public static final String REMOVE_PROPERTY_VALUE = "java.null";

    /** The properties of the file; none when the file does not exist. */
    public static java.util.Properties loadPropertyFile(File file) throws IOException {
        java.util.Properties props = new java.util.Properties();
        if (file.exists()) {
            try (InputStream in = new java.io.FileInputStream(file)) {
                props.load(in);
            }
        }
        return props;
    }

    /**
     * Sets the given properties in the file (made when missing); a property whose value is
     * REMOVE_PROPERTY_VALUE is removed instead. Other properties of the file stay.
     */
    public static void updatePropertyFile(File file, java.util.Properties changes) throws IOException {
        java.util.Properties props = loadPropertyFile(file);
        for (String name : changes.stringPropertyNames()) {
            String value = changes.getProperty(name);
            if (REMOVE_PROPERTY_VALUE.equals(value))
                props.remove(name);
            else
                props.setProperty(name, value);
        }
        try (java.io.OutputStream out = new java.io.FileOutputStream(file)) {
            props.store(out, null);
        }
    }

    /** The file's name without its extension: "AHU.2.vdx" gives "AHU.2"; a name without a dot is returned whole. */
    public static String removeExtension(File file) {
        return getFileNameMinusExtension(file.getName());
    }

    /** The file's extension with its dot: "AHU.vdx" gives ".vdx"; "" for a name without a dot. */
    public static String getExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot);
    }

    /** The Adler-32 checksum of a file's whole content. */
    public static long adler32Checksum(File file) throws IOException {
        java.util.zip.Adler32 adler = new java.util.zip.Adler32();
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; )
                adler.update(buf, 0, n);
        }
        return adler.getValue();
    }
}
