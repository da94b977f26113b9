/*
 * Computes a download signature for a zip archive and passes source bytes through unchanged.
 * getDownloadSignature reads a source entry, a gql path list and every language map entry. Each
 * name is looked up first with an "_t" suffix, whose bytes are passed to the encryptor's decrypt,
 * and otherwise as written. The three results go to the signature creator. inflate and deflate
 * copy bytes to and from disk verbatim, and lockFile always declines.
 */
package com.callazo.green.builder.foundation;

import com.callazo.green.common.CJException;
import com.callazo.green.common.FileHelper;
import com.callazo.green.common.SourceFileInflatorDeflator;
import com.callazo.green.common.SourceFileInflatorDeflatorInteraction;
import com.callazo.green.common.foundation.touchview.TeaByteEncryptor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class TouchViewSourceFileInflatorDeflator implements SourceFileInflatorDeflator {

	/**
	 * Entry names and suffixes inside the archive; an entry whose name ends in the "_t" suffix
	 * holds bytes that must be decrypted before use.
	 */
	private final static String SOURCE_ENTRY_NAME = "source.json";
	private final static String LANGUAGES_DIRECTORY_NAME = "languages/";
	private final static String LANGUAGES_MAP_FILENAME_EXTENSION = ".map";
	private final static String TEA_ENCRYPTED_FILE_EXTENSION_SUFFIX = "_t";
	
	/**
	 * One encryptor and one signature creator per instance, shared by every call on it.
	 */
	private final TeaByteEncryptor encryptor = new TeaByteEncryptor();
	private final TouchViewDownloadSignatureCreator downloadSignatureCreator = new TouchViewDownloadSignatureCreator();

	@Override
	public String getDownloadSignature(File file) throws CJException
	{
	    ZipFile zipFile = null;
	    try
	    {
	    	// The source, the gql paths and the language values are read in that order from one
	    	// open ZipFile and handed together to the creator.
	    	zipFile = new ZipFile(file);	    	
	    	final String source = readSource(zipFile);
	    	final List<String> gqlPaths = readEntryList("gql/gqlpaths.source", zipFile);
	    	final List<String> languageValues = readLanguageValues(zipFile);
	    	return downloadSignatureCreator.create(source, gqlPaths, languageValues);
	    }

	    catch (IOException e)
	    {
	        // IOExceptions from reading are wrapped in CJException. A failure to close the zip in
	        // the finally block is wrapped the same way.
	        throw new CJException(e.getMessage(), e);
	    }
	    finally
	    {
	        try
	        {
	        	if (zipFile != null) {zipFile.close();}
	        }
	        catch (IOException e)
	        {
	            throw new CJException(e.getMessage(), e);
	        }
	    }
	}

	private String readSource(ZipFile zipFile) throws IOException
	{
		// A missing entry gives an empty string, because findEntry returns an empty array; the
		// bytes are decoded with the platform default charset.
		return new String(findEntry(SOURCE_ENTRY_NAME, zipFile)); 
	}

	/**
	 * Scans every entry in the archive. Each match has its "_t" suffix removed so that findEntry
	 * resolves it again, preferring the encrypted variant: "languages/en.map_t" becomes
	 * "languages/en.map", and the lookup then finds "languages/en.map_t" again and decrypts it.
	 * Lines from all matching maps are appended in archive order.
	 */
	private List<String> readLanguageValues(ZipFile zipFile) throws IOException
	{
		final List<String> languageValues = new ArrayList<String>();		
	
		final Enumeration<? extends ZipEntry> entries = zipFile.entries();
		while(entries.hasMoreElements())
		{
			final ZipEntry entry = entries.nextElement();
			if(isValidLanguageMapEntry(entry.getName()))
				languageValues.addAll(readEntryList(trimEncryptedSuffix(entry.getName()), zipFile));
		}		
		return languageValues; 
	}

	private List<String> readEntryList(String entryName, ZipFile zipFile) throws IOException
	{
		final List<String> lines = new ArrayList<String>();
		// Only "\r\n" separates lines, so text using bare "\n" comes back as one element. A
		// missing entry yields a list holding a single empty string, since splitting "" returns
		// [""]. Trailing empty lines are dropped by String.split.
		final String entry = new String(findEntry(entryName, zipFile)); 
		for(String line : entry.split("\r\n"))
		{
			lines.add(line);
		}
		return lines;
	}

	private byte[] findEntry(String entryName, ZipFile zipFile) throws IOException
	{
		// The encrypted variant wins when both exist; the decrypt flag records which lookup
		// succeeded.
		ZipEntry entry = zipFile.getEntry(entryName + TEA_ENCRYPTED_FILE_EXTENSION_SUFFIX); 
		Boolean decrypt = Boolean.TRUE;
		if(entry == null)
		{
			entry = zipFile.getEntry(entryName);
			decrypt = Boolean.FALSE;
		}
		return readEntry(entry, zipFile, decrypt);
	}

	private byte[] readEntry(ZipEntry entry, ZipFile zipFile, Boolean decrypt) throws IOException
	{
		InputStream inputStream = null;
		try
		{
			// Neither variant exists: the result is an empty array, not an exception.
			if (entry == null) return new byte[0]; 
			inputStream = new BufferedInputStream(zipFile.getInputStream(entry));
			// The buffer is sized from the entry's declared uncompressed size.
			final byte[] sourceBytes = new byte[(int)entry.getSize()];
			inputStream.read(sourceBytes);
			// Empty data is never passed to the encryptor, even when it came from an "_t" entry.
			if(decrypt && sourceBytes.length > 0) 
				return encryptor.decrypt(sourceBytes);
			return sourceBytes;
		}
		finally
		{
			FileHelper.closeQuiet(inputStream);
		}
	}

	@Override	
	public void initializeForInflate() throws CJException {}
	@Override
	public void inflate(byte[] bytesToInflate, File outputFile, SourceFileInflatorDeflatorInteraction interaction) throws CJException
	{
	    OutputStream os = null;
	    try
	    {
	        os = new BufferedOutputStream(new FileOutputStream(outputFile));
	        os.write(bytesToInflate);
	        // Closing inside the try means flush errors are wrapped in CJException. The closeQuiet
	        // in finally covers paths where the write failed.
	        os.close();
	    }
	    catch (IOException e)
	    {
	        throw new CJException(e.getMessage(), e);
	    }
	    finally
	    {
	        if(os != null) {FileHelper.closeQuiet(os);}
	    }
	}
	@Override
	public void shutdown(){}
	@Override
	public byte[] deflate(File fileToDeflate, SourceFileInflatorDeflatorInteraction interaction) throws CJException
	{
		try
		{
			// The file's bytes are returned unchanged, mirroring inflate.
			return FileHelper.getFileContentsAsByteArray(fileToDeflate);
		}
		catch (IOException e)
		{
			throw new CJException(e.getMessage(), e);
		}
	}	
	@Override
	public boolean lockFile(File file, SourceFileInflatorDeflatorInteraction interaction)
	{
		// Locking is not supported here; false is returned without reporting anything to the
		// interaction.
		return false;
	}

	private boolean isValidLanguageMapEntry(String zipEntryName)
	{
		// Accepts names under "languages/" that end in ".map" or ".map_t".
		return zipEntryName.startsWith(LANGUAGES_DIRECTORY_NAME) && 
		       (zipEntryName.endsWith(LANGUAGES_MAP_FILENAME_EXTENSION) || zipEntryName.endsWith(LANGUAGES_MAP_FILENAME_EXTENSION + TEA_ENCRYPTED_FILE_EXTENSION_SUFFIX));		
	}

	private String trimEncryptedSuffix(String zipEntryName)
	{
		// For example, "languages/fr.map_t" becomes "languages/fr.map"; names without the suffix
		// are returned as they are.
		if(isEncrypted(zipEntryName)) return zipEntryName.substring(0, zipEntryName.length() - TEA_ENCRYPTED_FILE_EXTENSION_SUFFIX.length());
		return zipEntryName;
	}

	private boolean isEncrypted(String zipEntryName)
	{
		return zipEntryName.endsWith(TEA_ENCRYPTED_FILE_EXTENSION_SUFFIX);
	}		

////////////////////////////////////////////////////////////////////////////////////////////////
// manual test
	public static void main(String[] args)
	{
		try
		{
			// Prints the signature computed for a local archive when run by hand.
			final TouchViewSourceFileInflatorDeflator tor = new TouchViewSourceFileInflatorDeflator();
			System.out.println("Signature: " + tor.getDownloadSignature(new File("c:\\Users\\someuser\\Desktop\\withoutGQL2.touch")));
		} 
		catch(CJException ex)
		{
			ex.printStackTrace();
		}
	}
}
