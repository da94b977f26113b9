package com.callazo.green.core.ui;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.main.CoreProduct;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The files of one kind (CJFileType): where they are kept, which names they may have, and who is
 * told when they change. A file is named in the core by its path below the kind's directory, with
 * '/' separators.
 */
public class CJFileHelper implements FileFilter {
    /** Is told when files of the kind were added, replaced or removed. */
    public interface FileChangeListener {
        void fileChanged();
    }

    private final String directory;
    private final boolean belowWebroot;
    private final String[] extensions;
    private final List<FileChangeListener> listeners = new CopyOnWriteArrayList<FileChangeListener>();

    CJFileHelper(String directory, boolean belowWebroot, String[] extensions) {
        this.directory = directory;
        this.belowWebroot = belowWebroot;
        this.extensions = extensions;
    }

    /** The helper of the kind: archives, web applications and calibrations have their own. */
    static CJFileHelper create(String kind, String directory, boolean belowWebroot, String[] extensions) {
        if ("archive".equals(kind))
            return new Archive(directory, belowWebroot, extensions);
        if ("webapp".equals(kind))
            return new WebApp(directory, belowWebroot, extensions);
        if ("calibration".equals(kind))
            return new Calibration(directory, belowWebroot, extensions);
        return new CJFileHelper(directory, belowWebroot, extensions);
    }

    /** Writes the files below the directory into the zip, named by their path below the root. */
    static void zipDirectory(File root, File dir, ZipOutputStream out) throws IOException {
        File[] entries = dir.listFiles();
        if (entries == null)
            return;
        java.util.Arrays.sort(entries);
        for (File entry : entries) {
            String name = root.toPath().relativize(entry.toPath()).toString().replace(File.separatorChar, '/');
            if (entry.isDirectory()) {
                out.putNextEntry(new ZipEntry(name + "/"));
                out.closeEntry();
                zipDirectory(root, entry, out);
            } else {
                out.putNextEntry(new ZipEntry(name));
                Files.copy(entry.toPath(), out);
                out.closeEntry();
            }
        }
    }

    /** Archives of the system: an archive downloaded is made then of the current system's directory. */
    public static class Archive extends CJFileHelper {
        Archive(String directory, boolean belowWebroot, String[] extensions) {
            super(directory, belowWebroot, extensions);
        }

        /** Writes the current system's directory (without its stored archives) into the zip and finishes it. */
        public void createArchive(ZipOutputStream out) throws IOException {
            File system = CoreProduct.getSystemDir();
            File[] entries = system.listFiles();
            if (entries != null) {
                java.util.Arrays.sort(entries);
                for (File entry : entries) {
                    if (entry.equals(getDirectory()))
                        continue;
                    if (entry.isDirectory()) {
                        out.putNextEntry(new ZipEntry(entry.getName() + "/"));
                        out.closeEntry();
                        zipDirectory(system, entry, out);
                    } else {
                        out.putNextEntry(new ZipEntry(entry.getName()));
                        Files.copy(entry.toPath(), out);
                        out.closeEntry();
                    }
                }
            }
            out.finish();
        }
    }

    /** Web applications: one is downloaded as a zip of its deployed directory (or its .war). */
    public static class WebApp extends CJFileHelper {
        WebApp(String directory, boolean belowWebroot, String[] extensions) {
            super(directory, belowWebroot, extensions);
        }

        /** Writes the web application of the name into the zip and finishes it. */
        public void createArchive(ZipOutputStream out, String name) throws IOException {
            File dir = new File(getDirectory(), name);
            if (dir.isDirectory()) {
                zipDirectory(dir, dir, out);
            } else {
                File war = new File(getDirectory(), name.endsWith(".war") ? name : name + ".war");
                if (!war.isFile())
                    throw new java.io.FileNotFoundException("No web application " + name);
                out.putNextEntry(new ZipEntry(war.getName()));
                Files.copy(war.toPath(), out);
                out.closeEntry();
            }
            out.finish();
        }
    }

    /** Calibration tables: the one of a location is kept as "reference name.csv". */
    public static class Calibration extends CJFileHelper {
        /** The temporary directories of the copies made. */
        private static final List<File> copyDirs = new ArrayList<File>();

        Calibration(String directory, boolean belowWebroot, String[] extensions) {
            super(directory, belowWebroot, extensions);
        }

        /**
         * A copy, in a new temporary file named like the table, of the location's calibration table.
         * The caller deletes the copy.
         * @throws com.callazo.green.common.CJException when the location has no table
         */
        public File generateCalibration(com.callazo.green.core.data.CoreNode location) throws com.callazo.green.common.CJException {
            File table = new File(getDirectory(), location.getReferenceName() + ".csv");
            if (!table.isFile())
                throw new com.callazo.green.common.CJException("No calibration table for " + location.getPath());
            try {
                synchronized (copyDirs) {
                    copyDirs.removeIf(File::delete); // those whose copy the caller deleted
                    File dir = Files.createTempDirectory("calibration").toFile();
                    copyDirs.add(dir);
                    File copy = new File(dir, table.getName());
                    Files.copy(table.toPath(), copy.toPath());
                    return copy;
                }
            } catch (IOException e) {
                throw new com.callazo.green.common.CJException("Cannot copy " + table.getName(), e);
            }
        }
    }

    /** The directory of the kind's files: below the current system's directory, or the webroot. */
    public File getDirectory() {
        return new File(belowWebroot ? CJProduct.getWebrootDir() : CoreProduct.getSystemDir(), directory);
    }

    /** Whether the file has a name of the kind (it is not a directory). */
    public boolean accept(File file) {
        if (file.isDirectory())
            return false;
        String name = file.getName().toLowerCase(Locale.ROOT);
        for (String extension : extensions) {
            if (name.endsWith(extension))
                return true;
        }
        return false;
    }

    /** The file the core names by the path (below the kind's directory). */
    public File createFileFromString(String path) {
        return new File(getDirectory(), path.replace('/', File.separatorChar));
    }

    /** The path the core names the file by; the file's own path when it is not below the directory. */
    public String createStringFromFile(File file) {
        String root = getDirectory().getAbsolutePath() + File.separator;
        String path = file.getAbsolutePath();
        if (path.startsWith(root))
            path = path.substring(root.length());
        return path.replace(File.separatorChar, '/');
    }

    /** The files of the kind there are, in the directory and below it, in path order. */
    public java.util.Set<File> findAvailable() {
        java.util.Set<File> result = new java.util.LinkedHashSet<File>();
        collect(getDirectory(), result);
        return result;
    }

    private void collect(File dir, java.util.Set<File> result) {
        File[] entries = dir.listFiles();
        if (entries == null)
            return;
        java.util.Arrays.sort(entries);
        for (File entry : entries) {
            if (entry.isDirectory())
                collect(entry, result);
            else if (accept(entry))
                result.add(entry);
        }
    }

    /**
     * Deletes the files of the kind (a CJFileType name) that no node uses, each named as a detail
     * of the audit record: programs and drivers no equipment's definition names (by file name
     * without extension). Files of other kinds are not named by definitions, so none of them
     * counts as unused here.
     * @throws com.callazo.green.common.CJRuntimeException when the kind is not known
     */
    public static void deleteUnusedFiles(String type, com.callazo.green.core.data.AuditLog auditLog) {
        CJFileType kind;
        try {
            kind = CJFileType.getType(type);
        } catch (com.callazo.green.common.CJException e) {
            throw new com.callazo.green.common.CJRuntimeException(e.getMessage());
        }
        java.util.Set<String> used = new java.util.HashSet<String>();
        com.callazo.green.core.data.CoreDataSession session = com.callazo.green.core.data.CoreDataSession.getRootSession();
        if (kind == CJFileType.program || kind == CJFileType.driver) {
            for (com.callazo.green.core.data.CoreEquipmentNode eq : com.callazo.green.core.data.CoreEquipmentNode.getAllEquipmentInstances(session))
                used.add(eq.getDefinitionName().toLowerCase(Locale.ROOT));
        } else {
            return;
        }
        CJFileHelper helper = kind.getHelper();
        boolean deleted = false;
        for (File file : helper.findAvailable()) {
            String name = helper.createStringFromFile(file).toLowerCase(Locale.ROOT);
            String key = name.substring(name.lastIndexOf('/') + 1, name.lastIndexOf('.'));
            if (!used.contains(key) && file.delete()) {
                deleted = true;
                if (auditLog != null)
                    auditLog.addDetail("Deleted " + helper.createStringFromFile(file));
            }
        }
        if (deleted) {
            for (FileChangeListener listener : helper.listeners)
                listener.fileChanged();
        }
    }

    public void addFileChangeListener(FileChangeListener listener) {
        listeners.add(listener);
    }

    public void removeFileChangeListener(FileChangeListener listener) {
        listeners.remove(listener);
    }

    /** Tells the listeners that files of the kind changed. */
    public void notifyOfFileChange() {
        for (FileChangeListener listener : listeners)
            listener.fileChanged();
    }
}
