/*
 * Builds an archive file from export settings. It derives the file name, runs the hash code pass
 * over the cross database, exports the database into a folder, packs every file in that folder
 * into one compressed archive beside it, then deletes the folder. On any failure it writes an
 * ERROR.txt report into the export root and returns that path instead. The returned path therefore
 * names either the archive or the report.
 */
package com.callazo.salamander.common;

import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.foundation.serialize.CompressedArchiveDataOutputter;
import com.callazo.salamander.foundation.datastore.export.ExportManager;
import com.callazo.salamander.foundation.datastore.export.ExportSettings;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.SalFileNameAssembler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SalFileBuilder
{
  public SalFileBuilder()
  {
  }
  
  public String execute(String exportRootFolderPath, ExportSettings exportSettings) throws IOException
  {
    String salFilePath;

    File exportFolder = new File(exportRootFolderPath);
    try
    {
      String salFileName = getSalFileName (exportSettings);
      // Runs before exportDatabase, which receives the same settings that hold this cross
      // database.
      updateHashCodes(exportSettings.getSalCrossDatabase ());

      String exportedDBPath = exportDatabase (exportFolder,exportSettings,salFileName);

      File exportedDBDirectory = new File (exportedDBPath);
      salFilePath = packageSalFile (salFileName,exportedDBDirectory);
      // The folder is deleted only after packaging succeeds; on failure the exported folder is
      // left in place.
      CJFileUtils.deleteDirectory (exportedDBDirectory);
    }
    catch(Exception e)
    {
      e.printStackTrace();
      StringBuilder sb = new StringBuilder("An Error occured while building the sal file.\r\n");
      sb.append("Please contact Example Vendor R&D.\r\n");
      sb.append(StringUtility.getStackTrace(e));
      // The report holds a fixed message followed by the stack trace.
      salFilePath = StringUtility.saveString(sb.toString(),new File(exportRootFolderPath), "ERROR.txt");
    }
    return salFilePath;
  }

  /**
   * Writes the archive into the parent of exportfolder under salFileName, with one entry per file
   * beneath exportfolder, each named relative to it.
   */
  public String packageSalFile (String salFileName, File exportfolder) throws Exception
  {
    String rootFilePath = exportfolder.getAbsolutePath ();
    String sourceFilePath = exportfolder.getParentFile ().getAbsolutePath () + File.separator + salFileName;
    File salFile = new File(sourceFilePath);

    List<String> filePathList = new ArrayList<String> ();
    getAbsoluteSubFoldersAndFilePaths(exportfolder,filePathList);

    try (FileOutputStream fileOutputStream = new FileOutputStream (salFile))
    {
      CompressedArchiveDataOutputter compressedArchiveDataOutputter = new CompressedArchiveDataOutputter(fileOutputStream);
      try
      {
        for (String entry : filePathList)
        {
          try (FileInputStream fileInputStream = new FileInputStream(entry))
          {
            // Each file is read whole into a buffer sized by available(), which for a
            // FileInputStream is the number of bytes remaining.
            byte[] buffer = new byte[fileInputStream.available ()];
            fileInputStream.read(buffer);
            compressedArchiveDataOutputter.writeEntry(stripAbsolutePathOffEntry(entry,rootFilePath),buffer);
          }
        }
      }
      finally
      {
        // The outputter is closed even when an entry fails, and before the file stream, which the
        // try-with-resources closes afterwards.
        compressedArchiveDataOutputter.close();
      }
    }
    return salFile.getAbsolutePath();
  }

  private void updateHashCodes(SALCrossDatabase salCrossDatabase)
  {
    HashCodeGenerator hashCodeGenerator = new HashCodeGenerator();
    hashCodeGenerator.run(salCrossDatabase);
  }

  private String exportDatabase(File exportfolder, ExportSettings exportSettings, String salFileName) throws Exception
  {
    ExportManager exportManager = new ExportManager();
    return exportManager.run (exportfolder.getAbsolutePath (),exportSettings,salFileName);
  }

  private String getSalFileName(ExportSettings exportSettings)
  {
    SalFileNameAssembler nameAssembler =  exportSettings.getSal ().getNameAssembler ();
    nameAssembler.setProductVersion (exportSettings.getProductVersion ());
    // The library version is the current date formatted as yyyyMMdd, so names built on different
    // days differ.
    nameAssembler.setLibraryVersion(StringUtility.getCurrentDate ("yyyyMMdd"));
    nameAssembler.setAppendedText (exportSettings.getAppendedSalNameText ());
    return nameAssembler.getSalFileName ();
  }

  /**
   * Despite the name, only file paths are added, found depth-first; a non-directory argument adds
   * just itself. Paths come from getPath, so they are absolute only if the starting File was.
   */
  public static void getAbsoluteSubFoldersAndFilePaths(File file, List<String> list)
  {
    if ( file.isDirectory() )
    {
      File[] files = file.listFiles();
      for ( File subFile : files )
      {
        if ( subFile.isDirectory() )
        {
          getAbsoluteSubFoldersAndFilePaths(subFile, list);
        }
        else
        {
          list.add(subFile.getPath());
        }
      }
    }
    else
    {
      list.add(file.getPath());
    }
  }

  /**
   * Example: root "/out/db" with entry "/out/db/tables/a.dat" gives "tables/a.dat", while a path
   * outside the root is returned unchanged. Backslashes become '/', so entry names use one
   * separator on every platform.
   */
  private String stripAbsolutePathOffEntry(String absoluteFilePath, String rootZipDirectoryPath)
  {
    if (!absoluteFilePath.startsWith(rootZipDirectoryPath))
    {
      return absoluteFilePath;
    }

    String subPath = absoluteFilePath.substring(rootZipDirectoryPath.length());
    if (subPath.startsWith(File.separator))
    {
      subPath = subPath.substring(File.separator.length());
    }
    subPath = subPath.replace('\\', '/');
    return subPath;
  }
}
