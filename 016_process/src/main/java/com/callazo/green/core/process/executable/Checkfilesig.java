/*
 * Implements checkfilesig, which verifies the signature of a file under the properties directory
 * with CJProduct.verifySecuredPropertiesFile and the given signature base name, printing whether
 * the signature is good or bad.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.io.File;

public class Checkfilesig extends CoreBuiltinBase 
{
    public static final CoreProcInfo info = new CoreProcInfo();
    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    static
    {
            info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
            info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
            info.description = "Checks the signature of an signed properties file.";
            info.usage = "checkfilesig < file> <sigbase>    \r\n"
                + "sigbase is the base name of the signature property (usualy the same\r\n"
                + "as the base name of the file, e.g. license for license.properties)";
    }

    public int builtinMain()
    {
        
        // Missing arguments fall back to the placeholder text, and verification still runs with
        // it, so a missing argument is reported as a bad signature.
        String file  = nextStringArg( "<not specified!>" );
        String sigBase = nextStringArg("<not specified!>");
           
        // The file name is resolved against a relative "properties" directory, so the outcome
        // depends on the process's working directory.
        if( CJProduct.verifySecuredPropertiesFile(new File("properties", file), sigBase))
            stdout.println("signature on " + file + " is good");
        else
            stdout.println("signature on " + file + " is bad or the signature property basename of " + sigBase + " is not correct for this file");   
         
        // The exit code is 0 whether the signature is good or bad; the result is only reported in
        // the printed text.
        return 0;
    }
}
