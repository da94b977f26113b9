package com.taltevex.clientmanager.ui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/** File filter for a single extension type that allows only that type of file, as well as directories.
 * {@link #getDescription getDescription()} simply returns the text description given for the type.
 */
public class SimpleFileFilter extends FileFilter {
    private String _extn;
    private String _descr;

    public SimpleFileFilter(String extn, String descr) {
        // The dot is stored with the extension, so "png" becomes ".png". showSaveDialog and
        // saveImage append it directly.
        _extn = "."+extn;
        _descr = descr;
    }
    public boolean accept(File f) {
        // The match is case-sensitive, so "x.PNG" does not pass a "png" filter unless it is a
        // directory.
        if(f.getName().endsWith(_extn))
            return true;
        else if(f.getName().endsWith(".app")) // Normally we can browse through Mac OS application directories like regular directories, but not here
            return false;
        else if(f.isDirectory())
            return true;
        return false;
    }
    public String getDescription() {
        return _descr;
    }
    public String getExtension() {
        return _extn;
    }
}
