/*
 * Loads the license agreement page from the product bin directory as a string, returning an empty
 * string when the file is absent or cannot be read.
 */
package com.callazo.green.web.util;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.FileHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EULAHelper {
	public static String getLicenseText()
	{
		String licenseText = "";
        
		File licenseFile = new File(CJProduct.getBinDir() + "/license_agreement.htm");
        if (licenseFile.exists()) {
        	InputStream inputFile = null;
        	OutputStream results = null;
        	try
        	{
        		inputFile = new FileInputStream(licenseFile);
        		results = new ByteArrayOutputStream();
        		FileHelper.streamCopy(inputFile,results);
        		// ByteArrayOutputStream.toString decodes with the platform default charset; if
        		// streamCopy throws IOException, licenseText stays empty.
        		licenseText = results.toString();
        	}catch(IOException e)
        	{
        	}finally{
        		FileHelper.closeQuiet(inputFile);
        		FileHelper.closeQuiet(results);
        	}
        }
        return licenseText;
	}
}
