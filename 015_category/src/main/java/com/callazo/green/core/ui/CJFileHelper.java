package com.callazo.green.core.ui;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.main.CoreProduct;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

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
