package com.callazo.logicbuilder.userinterface.common.swing;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import java.awt.Component;
import java.io.File;
import java.util.List;

/**
 * Asks the user for a file to open or to save in, over the window, remembering the folder chosen
 * last.
 */
public class FileChooserAssistant {
    private final Component parent;
    private File lastDirectory;

    public FileChooserAssistant(Component parent) {
        this.parent = parent;
    }

    /**
     * @param directory the folder to start in, or null for the one chosen last
     * @return the file chosen, or null when the user gave up
     */
    public File chooseFileToOpen(File directory, List<FileFilter> fileFilters) {
        return choose(directory, fileFilters, true);
    }

    /** @return the file chosen, or null when the user gave up */
    public File chooseFileToSave(List<FileFilter> fileFilters) {
        return choose(null, fileFilters, false);
    }

    private File choose(File directory, List<FileFilter> fileFilters, boolean open) {
        JFileChooser chooser = new JFileChooser(directory != null ? directory : lastDirectory);
        for (FileFilter fileFilter : fileFilters)
            chooser.addChoosableFileFilter(fileFilter);
        int answer = open ? chooser.showOpenDialog(parent) : chooser.showSaveDialog(parent);
        if (answer != JFileChooser.APPROVE_OPTION)
            return null;
        lastDirectory = chooser.getCurrentDirectory();
        return chooser.getSelectedFile();
    }
}
