/*
 * Static helpers for zip archives: adding a stream as an entry, writing a list of files into a new
 * archive, opening an entry's stream, and extracting one entry next to its archive. zipup calls
 * createZip once per file, and each call adds one entry named by the file's base name. Most
 * failures are printed and turned into a false or null result. extractFileFromArchive instead
 * throws IOException.
 */
package com.callazo.salamander.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtility {
	
	/**
	 * Copies the stream into a new entry in 4096-byte chunks and closes the input stream on both
	 * the success and the failure path. The zip stream stays open for further entries.
	 */
	public static  boolean createZip(ZipOutputStream zipOutputStream, 
					InputStream inputStream, String fileName)  {
		byte[] inBuf = new byte[4096];
		int len;
		try {
			ZipEntry ze = new ZipEntry(fileName);
			zipOutputStream.putNextEntry(ze);
			while ((len = inputStream.read(inBuf)) != -1)  {
				zipOutputStream.write(inBuf, 0, len);
			}
			inputStream.close();
			return true;
		} catch (Exception ex)  {
			ex.printStackTrace();
			try {
				inputStream.close();
			} catch (IOException closeEx) {
			}
			return false;
		}
	}
	
	/**
	 * Writes the named entry into the directory that getDirectoryPathFromFullPath returns for
	 * archivePath. The entry name's first path segment is dropped first.
	 */
	public static void extractFileFromArchive(String archivePath, String fileNameWithinArchive)
	    throws IOException
	{
	    ZipFile zipFile = new ZipFile(archivePath);
	    try
	    {
	        ZipEntry entry = zipFile.getEntry(fileNameWithinArchive);
	        if (entry == null)
	            System.out.println(fileNameWithinArchive+" not found.");
	        else
	        {
	            InputStream in = zipFile.getInputStream(entry);
	            try
	            {
	            	String dirname = StringUtility.getDirectoryPathFromFullPath(archivePath);
	            	String filename = entry.getName();
	            	if(filename.contains("/")) {
	            		filename = filename.substring(filename.indexOf('/')+1);
	            	}
	            	String outPath = dirname + File.separator + filename;
	            	String basePath = new File(dirname + File.separator).getCanonicalPath();
	            	// The trailing separator stops a sibling such as /data/zips2 from passing a
	            	// prefix test against /data/zips.
	            	if (!basePath.endsWith(File.separator)) {
	            		basePath = basePath + File.separator;
	            	}
	            	// Canonical paths resolve .. segments, so an entry such as ../x.txt lands
	            	// outside the directory and is refused before any file is opened.
	            	if (!new File(outPath).getCanonicalPath().startsWith(basePath)) {
	            		throw new IOException("Entry " + entry.getName() + " is outside of the target directory");
	            	}
	                FileOutputStream out = new FileOutputStream(outPath);
	                try
	                {
	                    byte[] op = new byte[1024];
	                    int nRead;
	                    while ((nRead = in.read(op)) != -1)
	                        out.write(op, 0, nRead);
	                }
	                finally
	                {
	                    out.close();
	                }
	            }
	            finally
	            {
	                in.close();
	            }
	        }
	    }
	    finally
	    {
	        zipFile.close();
	    }
	}
	
	public static InputStream getEntryStreamFromFile(ZipFile file, String entryname)  {
		InputStream in = null;
		ZipEntry ze = file.getEntry(entryname);
		// Any exception while opening the stream is caught, so the caller gets null instead of an
		// error.
		try  {
			in = file.getInputStream(ze);
		} catch(Exception ex)  {
		}
		return in;
	}
	
	public static boolean zipup(File zipFile, List<File> listOfFiles)  {
		boolean flag = false;
		try  {
			FileOutputStream fos = new FileOutputStream(zipFile);
			ZipOutputStream zos = new ZipOutputStream(fos);
			// Returns true once both streams are closed, even if some files were skipped because
			// they could not be opened. Skipped files are only logged.
			for (File file : listOfFiles) {
				try {
					FileInputStream fis = new FileInputStream(file);
					String fileName = file.getName();
					createZip(zos, fis, fileName);
				}
				catch (FileNotFoundException fnfe) {
					System.out.println("Error generating file - "+file);
				}
			}
			zos.close();
			fos.close();
			flag = true;
		} catch(Exception ex)  {
			ex.printStackTrace();
		}
		return flag;
	}
}
