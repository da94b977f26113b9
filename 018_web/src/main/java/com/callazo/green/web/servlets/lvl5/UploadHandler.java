package com.callazo.green.web.servlets.lvl5;

import java.io.File;
import java.util.Map;

/**
 * An interface used by UploadServlet to perform the upload operation.  An UploadHandler must
 * be specified in the servlet configuration as an initialization parameter.
 */
public interface UploadHandler {
    /**
     * This method is called by UploadServlet once all the files have been parsed and placed in
     * the temporary directory.
     * @param parameters Parsed servlet parameters.  Each input field is stored as a String
     *                      under its field name.  Each input file is stored as a File object
     *                      located in the temporary directory.
     * @param sessionInfo The WebBrowserSession (cast to a UserSession as appropriate)
     * @param tempDir The temporary directory holding the uploaded files
     * @return The UploadResponse specifying what should be displayed to the client next.
     */
    public UploadResponse performUpload(@SuppressWarnings("rawtypes") Map parameters, WebBrowserSession sessionInfo, File tempDir);

}
