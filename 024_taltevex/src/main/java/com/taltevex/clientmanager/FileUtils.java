/*
 * Provides platform-dependent file locations and small file operations. The directory getters
 * check the OS through ClientManager and return null where no location is defined; other classes
 * build their data and plugin paths on them. The remaining helpers escape file names, join paths,
 * delete directory trees and copy files through a shared stream-copy loop.
 */
package com.taltevex.clientmanager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils
{
    /** @return The file name path separator */
    static public String pathSep()
    {
        return System.getProperty("file.separator");
    }

    
    /**
     * Replaces filesystem unsafe characters with '_'
     * @param fn A filename
     * @return The same filename with all filesystem unsafe characters replaced by '_'
     */
    static public String escapeFilename(String fn)
    {
        // ": " is rewritten before the character filter so it does not become "_ ". For example,
        // "Game: Part 2/3" becomes "Game - Part 2_3", since only letters, digits, space,
        // underscore, apostrophe and hyphen survive.
        fn = fn.replaceAll(": ", " - ");
        fn = fn.replaceAll("[^a-zA-Z0-9 _'-]", "_");
        return fn;
    }

    
    /**
     * Returns a File from a parent File object and a child file name.
     */
    static public File getChild(File parent, String childName)
    {
        if(parent == null || childName == null) return null;
        
        return new File(parent.getAbsolutePath() + pathSep() + childName);
    }

    
    /**
     * @return The temporary file storage directory for the current OS.
     */
    static public File getTempDir()
    {
        // Windows uses the JVM temp directory; every other OS gets the fixed /tmp path.
        if(ClientManager.isRunningOnWindows())
        {
            return new File(System.getProperty("java.io.tmpdir"));
        }
        else
        {
            return new File("/tmp");
        }
    }

    
    /**
     * @return The directory in which user data should be saved for the current OS.
     */
    static public File getUserDataDir()
    {
        if(ClientManager.isRunningOnWindows())
        {
            String appDataDir = System.getenv("APPDATA");
            appDataDir = appDataDir + pathSep() +
                "Example Software" + pathSep() +
                "Client Manager";
            return new File(appDataDir);
        }
        else if(ClientManager.isRunningOnMac())
        {
            String appDataDir = System.getProperty("user.home");
            appDataDir = appDataDir + pathSep() +
                "Library" + pathSep() +
                "Preferences" + pathSep() +
                "Example Software" + pathSep() +
                "Client Manager";
            return new File(appDataDir);
        }
        else
        {
            // On an OS that is neither Windows nor Mac, callers receive null; new File(null, name)
            // then resolves name against the working directory.
            return null;
        }
    }
    

    /**
     * @return The directory in which shared data should be saved on the current OS.
     */
    static public File getSharedDataDir()
    {
        if(ClientManager.isRunningOnWindows())
        {
            String sharedDataDir = System.getenv("ALLUSERSPROFILE");
            sharedDataDir = sharedDataDir + pathSep() +
                "Application Data" + pathSep() +
                "Example Software" + pathSep() +
                "Client Manager";
            return new File(sharedDataDir);
        }
        else
        {
            return null;
        }
    }
    

    static public void deleteDirectory(File dir)
    {
        // list() returns null when dir is not a directory or cannot be read; the loop then does
        // nothing, and only dir itself is deleted.
        String path = dir.getAbsolutePath();
        String[] dirs = dir.list();
        
        for(int itr = 0; dirs != null && itr < dirs.length; itr++)
        {
            File f = new File(path + pathSep() + dirs[itr]);
            
            // Recurses depth-first so each subdirectory is emptied before its own delete, because
            // File.delete fails on a non-empty directory.
            if(f.isDirectory())
            {
                deleteDirectory(f);
            }
            else
            {
                // Each outcome is written to the exception log as a bare "Deleted" or "Delete
                // Failed" line, without the path.
                CMLogger.logException(f.delete() ? "Deleted" : "Delete Failed");
            }
        }
        
        CMLogger.logException(dir.delete() ? "Deleted" : "Delete Failed");
    }
    
    
    static public void copyFile(File source, File dest)
        throws IOException
    {
        FileInputStream  r = new FileInputStream(source);
        FileOutputStream w;
        try
        {
            w = new FileOutputStream(dest);
        }
        catch(IOException e)
        {
            // If the destination cannot be opened, the already-open source is closed before the
            // exception is rethrown.
            r.close();
            throw e;
        }
        
        try
        {
            copyStream(r, w);
        }
        finally
        {
            r.close();
            w.close();
        }
    }
    
    
    static public void copyStream(InputStream in, OutputStream out)
        throws IOException
    {
        // Copies in 4096-byte chunks until read returns -1; neither stream is flushed or closed
        // here, so the caller owns both.
        final byte buf[] = new byte[4096];
        int l;
        
        while((l = in.read(buf)) != -1)
        {
            out.write(buf, 0, l);
        }
    }
}
