package com.taltevex.cmapp;

import com.taltevex.clientmanager.ClientManager;
import com.taltevex.clientmanager.FileUtils;
import com.taltevex.clientmanager.model.Client;
import com.taltevex.clientmanager.model.ClientDB;
import com.taltevex.clientmanager.model.ClientLoadException;
import com.taltevex.clientmanager.store.XMLInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * This class provides a few utility methods for archiving and restoring client data.
 */

public class Archiver
  {
  /**
   * Store a client to a ZIP archive.
   * @param client client object
   * @param arcFile File in which to store the client data.
   */
  public static void archiveClient(Client client, File arcFile)
    throws IOException
    {
    // Create the output stream
    FileOutputStream fd = new FileOutputStream(arcFile);
    // The ZipOutputStream wraps fd, so closing zip in the finally block also closes the file
    // stream.
    ZipOutputStream zip = new ZipOutputStream(fd);

    try
      {
      // Do the export...
      zip.setLevel(9);
      // Entry names are relative to the data dir, with no leading folder, so a restore puts them
      // straight back under the client's key directory.
      _addDirToZip(zip, client.getDataDir(), "");
      }

    finally
      { zip.close(); }
    }
  
  
  /**
   * Read a client object from an archive.  Throws an IOException if this
   * archive does not contain a client data archive.
   * @param arcFile the archive file
   * @return Client client data read from the zip file
   * @throws InstantiationException Couldn't create the Client object
   * @throws ClassNotFoundException Couldn't find a class
   * @throws IllegalAccessException Couldn't access class
   * @throws IOException invalid archive
   */
  public static Client readArchivedClient(File arcFile) 
    throws IOException, InstantiationException, ClassNotFoundException,
           IllegalAccessException
    {
    // Open up the archive
    ZipFile f = new ZipFile(arcFile);
    try
      {
      // profile.dat must sit at the archive root; any other archive is refused before anything is
      // read from it.
      ZipEntry e = f.getEntry("profile.dat");
      if (e == null) throw new IOException("Client archive has no profile.dat");
      InputStream profile = f.getInputStream(e);

      // Create an XML stream
      XMLInputStream is = new XMLInputStream(profile, ClientManager.getGamePlugins());

      // Read in the object
      Object o = is.readObject();
      // Only a Client is accepted; any other deserialized object is reported as a bad archive
      // rather than failing later with a ClassCastException.
      if (!(o instanceof Client))
        throw new IOException("Client's profile object is not of the correct class");
      return (Client)o;
      }

    finally
      { f.close(); }
    }
  
  
  /** 
   * Read in a ZIP archive into the client's data directory.
   * @param arcFile archive file containing client data.
   * @param overwrite if <i>true</i>, the files in the archive will
   *        overwrite the ones on disk; otherwise, they won't.
   */
  public static void restoreClient(File arcFile, boolean overwrite)
    throws IOException, InstantiationException, ClassNotFoundException,
           IllegalAccessException, ClientLoadException
    {
    // Get the client database.
    ClientDB db = ClientManager.getDatabase();

    // Read in the client's profile...
    Client info = readArchivedClient(arcFile);
    // The target directory comes from the name stored in the archive, not from the archive file's
    // name.
    String key = ClientDB.getKeyForClientName(info.getFirstName(), info.getLastName());
    try
      {
      // If the client already exists...
      Client old = db.getClient(key);

      // ...and we've been told to overwrite all other files...
      if (overwrite)
        {
        // ...verify the capitalization on the client's name.
        try
          { db.renameClient(old, info.getFirstName(), info.getLastName()); }

        catch (Exception e)
          {
          // initCause keeps the original exception, because this IOException constructor takes
          // only a message.
          IOException ex = new IOException("Couldn't fix name capitalization: "+e.getMessage());
          ex.initCause(e);
          throw ex;
          }
        }

      // Invalidate the old client...
      db.invalidateClient(old);
      }

    // No existing client to update
    catch (ClientLoadException ex)
      {}

    // The archive is opened a second time here because readArchivedClient closes its own ZipFile
    // before it returns.
    ZipFile f = new ZipFile(arcFile);
    // Extraction runs whether or not an existing client was found; the ClientLoadException above
    // only skips the rename and invalidate steps.
    try
      {
      // Extract the entire thing!
      _extractZip(f, FileUtils.getChild(db.getDataDir(), key), overwrite);

      // Update the client list
      db.refresh();
      }

    finally
      { f.close(); }
    }
  
  
  /**
   * Recursively put all items in a directory tree into a ZIP file.
   */
  private static void _addDirToZip(ZipOutputStream zip, File dir, String base)
    throws IOException
    {
    // Go through all the top-level files...
    File[] children = dir.listFiles();
    // listFiles returns null if dir is not a readable directory, and this loop does not check for
    // it.
    for (int i = 0; i < children.length; i++)
      {
      // Base the entry name on /base/filename.ext
      String name = (base.equals("") ? "" : base+"/")+children[i].getName();
      // Entries that are neither files nor directories are skipped, and so is an empty directory,
      // because only files get entries.
      if (children[i].isFile())
        {
        // Just read in the file, copying the stream...
        ZipEntry e = new ZipEntry(name);
        // The input stream is opened before putNextEntry, so a file that cannot be opened fails
        // before a half-written entry is added.
        InputStream f = new FileInputStream(children[i]);

        // Store the modification time
        e.setTime(children[i].lastModified());

        // Put that into the ZIP stream
        zip.putNextEntry(e);
        try
          { FileUtils.copyStream(f, zip); }
        finally
          { f.close(); }
        }

      // Call recursively if this is a directory...
      else if (children[i].isDirectory()) _addDirToZip(zip, children[i], name);
      }
    }
  
  
  /**
   * Extract all files in a ZIP file into a directory.  The path is assumed to
   * be a ZIP rooted in the directory.  So 'help/foo/bar.txt' will end up in
   * 'destDir/help/foo/bar.txt'.
   * @param zip ZIP file to process
   * @param destDir destination directory
   * @param overwrite if <i>true</i>, then existing files will be overwritten.
   */
  private static void _extractZip(ZipFile zip, File destDir, boolean overwrite) 
      throws IOException
    {
    // Now write the data files...
    Enumeration entries = zip.entries();
    while (entries.hasMoreElements())
      {
      // Each entry's stream is closed in the outer finally, including when the entry is skipped by
      // the continue below.
      ZipEntry e = (ZipEntry)entries.nextElement();
      InputStream infd = zip.getInputStream(e);
      try
        {
        // ZIP names always use '/', so they are converted to the local separator before the path
        // is built.
        String path = e.getName().replace('/', File.separatorChar);

        // Extract this to our data dir...
        File destFile = new File(destDir.getPath()+File.separatorChar+path);

        // Refuse entries that would land outside the data dir
        String destRoot = destDir.getCanonicalPath()+File.separator;
        // Canonical paths resolve "..", so an entry like "../x" is rejected when it would resolve
        // outside destDir. The trailing separator stops a sibling such as "keyOther" from passing
        // the prefix test for "key".
        if (!destFile.getCanonicalPath().startsWith(destRoot))
          throw new IOException("Archive entry outside of data dir: "
              +path);

        // Directory entries only create their directory; file entries get their containing dir.
        if (e.isDirectory())
          {
          destFile.mkdirs();
          continue;
          }
        destFile.getParentFile().mkdirs();
        if (!destFile.getParentFile().isDirectory())
          throw new IOException("Couldn't make containing dir for: "
              +path);

        // Write this entry to disk
        if (!overwrite && destFile.exists()) continue;
        // This truncates an existing file; it is only reached when overwrite is true or the file
        // does not exist yet.
        FileOutputStream outfd = new FileOutputStream(destFile);
        try
          { FileUtils.copyStream(infd, outfd); }

        finally
          { outfd.close(); }
        }

      finally
        { infd.close(); }
      }
    }
  }
