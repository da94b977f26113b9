/*
 * Handles uploads for the system update page in one of three modes chosen by the "updateType"
 * parameter. "cancel" discards the temp directory, "file" installs a user file under the system
 * directory through handleUserFile, and any other value treats the upload as an update package
 * handled by handleUpdateFile. An update package takes two requests: the first reads its top
 * manifest, caches the parameters in the session and shows a details page; the second, marked
 * confirmed by UploadServlet, applies it. Each outcome is a JSP whose query string is built from
 * the whole parameter map, with a "responsekey" entry naming the result.
 */
package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.FileHelper;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.utility.SystemComponentUpdater;
import com.callazo.green.update.UpdateManagerFactory;
import com.callazo.green.web.util.DeleteFileOnClose;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipException;

public class SystemUpdateHandler implements UploadHandler {
    private static final CJTrace trace = new CJTrace(SystemUpdateHandler.class);

    public SystemUpdateHandler() {

    }

    /**
     * Failures do not throw. Each becomes a responsekey, plus errorNumber and errorDetail for the
     * general case. The temp directory is then deleted and the response page shown.
     */
    public UploadResponse performUpload(@SuppressWarnings("rawtypes") Map params, WebBrowserSession wbs, File tempDir){
        boolean isUserFile = params.get("updateType").equals("file");
        boolean isCancel = params.get("updateType").equals("cancel");
        if(isCancel){
            FileHelper.deleteDirectory(tempDir);
            params.put("responsekey", "UPDATE_WEBCTRL_CANCEL");
            return new UploadResponse("/_common/lvl5/config/update_response.jsp?" + getParameterString(params));
        }
        else{
            File updateFile = (File)params.get("file");

            if(updateFile != null){

                try {
                    // Handle user file or update file
                    if(isUserFile)
                        return handleUserFile(params, updateFile, tempDir, wbs);
                    else
                        return handleUpdateFile(params, updateFile, tempDir, wbs);

                } catch (FileNotFoundException e) {
                    if (trace.on) trace.error("Error updating", e);
                    params.put("responsekey", "Error_File_Not_Found");
                } catch (ZipException e) {
                    // The corruption message is only traced; the page receives the UPDATE_BAD_CRC
                    // key.
                    String message = (isUserFile ? "Zip" : "Update") + " file \"" + updateFile.getPath() + "\" appears to be corrupted.";
                    if (trace.on) trace.error("Error updating " + message, e);
                    params.put("responsekey", "UPDATE_BAD_CRC");
                } catch (Exception e) {
                    String failureMsg = "UPDATE_WEBCTRL_FAILURE";
                    int errNumber = 1001;
                    if(!isUserFile){
                        // Only update packages get a specific key, chosen by the exception's error
                        // number. Number 1002 is also copied into errorNumber, while 1003 and 1004
                        // keep 1001. If the exception is not a CJException, the cast throws, the
                        // inner catch swallows it and the defaults stand. Example: a CJException
                        // with number 1004 gives UPDATE_WEBCTRL_WRONG_PRODUCT with errorNumber
                        // 1001.
                        try{
                            switch(((CJException)e).getErrorNumber()){
                                case 1002:
                                    failureMsg = "UPDATE_WEBCTRL_ALREADY_APPLIED";
                                    errNumber = 1002;
                                    break;
                                case 1003:
                                    failureMsg = "UPDATE_WEBCTRL_WRONG_VERSION";
                                    break;
                                case 1004:
                                    failureMsg = "UPDATE_WEBCTRL_WRONG_PRODUCT";
                                    break;
                                default:
                                    // default values
                            }
                        } catch (Exception ex) {
                            // failure messages are set to defaults
                        }
                    }
                    if (trace.on) trace.error("Error updating ", e);
                    // Every user-file failure maps to the same key, including a target outside the
                    // system directory.
                    params.put("responsekey", isUserFile ? "UPDATE_USER_FILE_FAILURE" : failureMsg);
                    params.put("errorNumber", errNumber);
                    params.put("errorDetail", e.getMessage());
                }
            }
            else{
                if (trace.on) trace.error("Error updating file, it failed to upload");
                params.put("responsekey", "UPDATE_NO_FILE");
            }
            // This point is reached only after a failure or a missing file, because the success
            // and confirmation paths return earlier.
            FileHelper.deleteDirectory(tempDir);
            return new UploadResponse("/_common/lvl5/config/update_response.jsp?" + getParameterString(params));
        }
    }

    private UploadResponse handleUpdateFile(@SuppressWarnings("rawtypes") Map params, File updateFile, File tempDir, WebBrowserSession wbs) throws Exception{
            // The "confirmed" value arrives only with the second request, after UploadServlet has
            // merged the new request parameters into the cached map. On that pass the package is
            // applied and its temp directory removed.
            if("true".equals(params.get("confirmed"))){
                // apply the file
                SystemComponentUpdater updater = new SystemComponentUpdater(wbs.getOperator());
                updater.apply(updateFile);
                FileHelper.deleteDirectory(tempDir);
                params.put("responsekey", "UPDATE_USER_FILE_SUCCESS");
                return new UploadResponse("/_common/lvl5/config/update_response.jsp?" + getParameterString(params));

            }

            // cache params and file for potential update operation
            params.put("tempName", CJIO.urlQuery(tempDir.getName()));
            // These two session entries let UploadServlet call this handler again with the same
            // tempDir. DeleteFileOnClose keeps the uploaded package until then, or until the
            // session closes.
            wbs.put("UPLOAD_PARAMS_" + tempDir.getName(), params);
            wbs.put(tempDir.getAbsolutePath(), new DeleteFileOnClose(tempDir));
            // display info about the file to confirm
            params.put("path", updateFile.getPath());
            // Reading the top manifest here makes an unreadable package throw before the details
            // page is shown; the returned manifest itself is not used.
            UpdateManagerFactory.getSingletonInstance().getTopManifestInUpdate(updateFile);
            return new UploadResponse("/_common/lvl5/config/update_details.jsp?" + getParameterString(params));
    }

    /**
     * Without targetpath the file goes into the system directory itself. For a ZIP name,
     * targetpath is the destination folder. For any other name, targetpath is a full file path
     * with the file name cut off its end: targetpath "config/site/logo.png" with file "logo.png"
     * gives folder "config/site/". The extract flag is passed to the updater only when it is the
     * string "true".
     */
    private UploadResponse handleUserFile(@SuppressWarnings("rawtypes") Map params, File updateFile, File tempDir, WebBrowserSession wbs) throws Exception{
        String targetPath = (String)params.get("targetpath");
        File target = Core.getSystemDirectory();
        if(targetPath != null){
            if(updateFile.getName().toUpperCase().endsWith(".ZIP"))
                target = new File(target, targetPath);
            else
                target = new File(target, targetPath.substring(0, targetPath.length() - updateFile.getName().length()));
            if(!isWithinDirectory(Core.getSystemDirectory(), target))
                throw new IllegalArgumentException("Target path \"" + targetPath + "\" is outside the system directory.");
        }
        SystemComponentUpdater updater = new SystemComponentUpdater(wbs.getOperator());
        updater.apply(updateFile, target, "true".equals(params.get("extract")));
        updateFile.delete();
        FileHelper.deleteDirectory(tempDir);

        params.put("responsekey", "UPDATE_USER_FILE_SUCCESS");
        return new UploadResponse("/_common/lvl5/config/update_response.jsp?" + getParameterString(params));
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links before the comparison. Adding the
     * separator to the base stops a sibling with a shared prefix from passing: with base
     * "/opt/sys", "/opt/sys/web" passes and "/opt/system" does not.
     */
    private static boolean isWithinDirectory(File base, File candidate) throws IOException {
        String basePath = base.getCanonicalPath();
        String candidatePath = candidate.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return candidatePath.equals(basePath) || candidatePath.startsWith(prefix);
    }

    /**
     * Every entry is joined as name=value with "&", URL-encoding each value's toString, so File
     * values appear as their paths. The order follows the map's iteration order.
     */
    @SuppressWarnings("unchecked")
    private String getParameterString(@SuppressWarnings("rawtypes") Map params){
        StringBuffer paramString = new StringBuffer();
        for(Iterator names = params.keySet().iterator(); names.hasNext();){
            String nextName = (String)names.next();
            String nextVal = CJIO.urlQuery(params.get(nextName).toString());
            paramString.append(nextName);
            paramString.append("=");
            paramString.append(nextVal);
            if(names.hasNext())
                paramString.append("&");
        }
        return paramString.toString();
    }
}
