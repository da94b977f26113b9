/*
 * Caches a report's output in a per-session file, Report_<sessionId>.xhtml, under
 * generated/reports in the system directory, creating that directory when needed. Each stream is
 * opened lazily on first request and reused until close(), which closes both and resets them so
 * the next request reopens the file. clear() deletes the file, or schedules deletion at JVM exit
 * when it cannot be deleted now.
 */
package com.callazo.green.web.reports.enhancedreporting.util;

import com.callazo.green.common.FileHelper;
import com.callazo.green.core.main.CoreProduct;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ResultsCacher {
	int sessionId = -1;
	File tempFile;
	FileOutputStream fos = null; 
	FileInputStream fis = null;

	public ResultsCacher(int sessionId){
		this.sessionId = sessionId;
        File tempDir = new File(CoreProduct.getSystemDir(), "generated/reports");
        tempDir.mkdirs();
        tempFile = new File(tempDir, "Report_" + sessionId + ".xhtml");
	}
	
	public void clear(){
		if (!tempFile.delete()){
			tempFile.deleteOnExit();
		}
	}
	
	public boolean exists(){
		return tempFile.exists();
	}
	
	public File getCachedFile(){
		return tempFile;
	}
	
	public OutputStream getOStream(){
		if (fos == null){
			try {
				// If the file cannot be opened the exception is swallowed, fos stays null and null
				// is returned; the next call tries again.
				fos = new FileOutputStream(tempFile);
			} catch (FileNotFoundException e) {
			}
		}
		return fos;
	}

	public InputStream getIStream(){
		if (fis == null){
			try {
				fis = new FileInputStream(tempFile);
			} catch (FileNotFoundException e) {
			}
		}
		return fis;
	}

	public void close(){
		FileHelper.closeQuiet(fos);
		FileHelper.closeQuiet(fis);
		fos = null;
		fis = null;
	}
}
