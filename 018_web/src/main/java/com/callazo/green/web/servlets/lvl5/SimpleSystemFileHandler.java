/*
 * Places an uploaded file at its destination. performUpload builds an UploadFileInfo from the
 * parsed parameters and validates it, then moves any existing destination file aside with
 * backupOriginal, copies the posted file over the destination with copy, and lets the info object
 * finish the job. A confirmation exception parks the parameters in the session under
 * "UPLOAD_PARAMS_" plus the temp directory name, so a later confirmed request can run the upload
 * again, and keeps the temp directory until the session closes. Any other CJException restores the
 * original through revertToOriginal and is reported as an error. In every other outcome the temp
 * directory is deleted.
 */
package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.FileHelper;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.pagebuilders.CJInvalidFileException;
import com.callazo.green.web.util.ConfirmMessageException;
import com.callazo.green.web.util.DeleteFileOnClose;
import com.callazo.green.web.util.DetailedConfirmMessageException;
import com.callazo.green.web.util.NotifyUserException;
import com.callazo.green.web.util.UploadFileInfo;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * This class performs an upload of a file to the system.
 */
public class SimpleSystemFileHandler implements UploadHandler {
    private static final CJTrace trace = new CJTrace(SimpleSystemFileHandler.class);

    /**
     * The returned response's URL is the redirect path plus the wbs, filetype, affectall and
     * optional newdbid query string. Its message is one of four things: the finish message, a
     * localized success text, a confirmation prompt or an error text.
     */
    public UploadResponse performUpload(@SuppressWarnings("rawtypes") Map params, WebBrowserSession wbs, File tempDir) {
        File temporaryUploadedFile = (File)params.get("file");
        File protectedOriginalFile = null;
        UploadFileInfo info = null;
        boolean replaced = false;
        boolean needsConfirm = false;

        String responseParameters = getResponseParameters(params, String.valueOf(wbs.getId()));
        // This target is used only if UploadFileInfo.create throws, because the try block replaces
        // it with the info object's own redirect URL.
        String redirectPath = "/_common/lvl5/util/uploadfile.jsp" + responseParameters;
        UploadResponse response = new UploadResponse();
        
        try{
            info = UploadFileInfo.create(wbs, params, temporaryUploadedFile);
            redirectPath = info.getRedirectURL() + responseParameters;

            // argument checking
            if(temporaryUploadedFile == null)
                throw new CJInvalidFileException("File does not exist.");

            info.validate(wbs);

            // uploading a file with the same name in the same location is an
            // operation to replace the prev file with the posted file.
            if(!info.getTemporaryUploadedFile().equals(info.getFileDestination())){
                // This step runs only when the temp file and the destination differ. The backup
                // must come before the copy because the backup frees the destination path.
                // replaced becomes true only once copy has returned, so a failed copy never causes
                // the destination to be deleted.
                protectedOriginalFile = backupOriginal(info, tempDir);
                // actually copy up the file
                replaced = copy(info.getTemporaryUploadedFile(), info.getFileDestination());
            }

            // finish may return null; in that case the "Upload_Successful" text from the
            // StaticText resource, in the operator's locale, is shown instead.
            String finishedMessage = info.finish(wbs);
            if(finishedMessage == null)
                finishedMessage = new PropertyResource(wbs.getOperator().getUserLocale(), "StaticText").lookup("Upload_Successful");
            response.setMessage(finishedMessage);
            response.setUploadedFile(info.getFileDestination());
        } catch(ConfirmMessageException cme) {
            // Neither confirm branch reverts anything. A backup made earlier stays at
            // tempDir/original, because the finally block keeps the directory while needsConfirm
            // is set.
            needsConfirm = true;
            response.setMessage(cme.getLocalisedMessage(wbs.getOperator().getUserLocale()));
            response.setConfirm(true);
            // UploadServlet uses tempName to find this temp directory again and reads the parked
            // parameters under the same "UPLOAD_PARAMS_" key.
            redirectPath += "&tempName=" + CJIO.urlQuery(tempDir.getName());
            wbs.put("UPLOAD_PARAMS_" + tempDir.getName(), params);
        } catch(DetailedConfirmMessageException cdme) {
            needsConfirm = true;
            response.setMessage(cdme.getMessage());
            response.setConfirm(true);
            redirectPath += "&tempName=" + CJIO.urlQuery(tempDir.getName());
            wbs.put("UPLOAD_PARAMS_" + tempDir.getName(), params);
        } catch (CJException e) {
            // Only the CJException path undoes the file swap. Other runtime exceptions skip the
            // revert and go straight to the finally block.
            if (trace.on) trace.error(e.getMessage(), e);
            
            // put the original file back if it was replaced
            revertToOriginal(replaced, info, protectedOriginalFile);

            // A NotifyUserException carries a key that is resolved against the operator's locale.
            // Any other CJException shows its raw message.
            if(e instanceof NotifyUserException)
                response.setMessage(((NotifyUserException)e).getLocalisedMessage(wbs.getOperator().getUserLocale()));
            else
                response.setMessage(e.getMessage());

            response.setError(true);
        } finally {
            // keep the temp dir until the session closes if a confirmation is pending
            if(needsConfirm && wbs != null)
                wbs.put(tempDir.getAbsolutePath(), new DeleteFileOnClose(tempDir));
            else
                FileHelper.deleteDirectory(tempDir);    // clear temps out.
        }
        response.setUrl(redirectPath.toString());
        return response;
    }

    /**
     * Fields that are absent still appear, as StringBuffer writes null as "null". Example: wbs 7,
     * fileType "img", no affectall and an empty newdbid give "?wbs=7&filetype=img&affectall=null".
     */
    private String getResponseParameters(@SuppressWarnings("rawtypes") Map params, String wbsId) {
        StringBuffer responseParams = new StringBuffer("?wbs=" + wbsId);
        responseParams.append("&filetype=").append(params.get("fileType"));
        responseParams.append("&affectall=").append(params.get("affectall"));
        
        String dbidString = (String)params.get("newdbid");
        if(dbidString != null && !"".equals(dbidString))
            responseParams.append("&newdbid=").append(dbidString);
        
        return responseParams.toString();
    }

    /**
     * The destination is deleted only when copy succeeded, and then the backup is renamed back.
     * When backupOriginal found no existing file, protectedOriginal is null and nothing is
     * restored.
     */
    protected void revertToOriginal(boolean replaced, UploadFileInfo info, File protectedOriginal) {
        // delete newly posted file to replace original
        if(replaced) {
            if(info.getFileDestination().exists())
                info.getFileDestination().delete();
        }
        // restore original file
        if(info != null && protectedOriginal != null)
            protectedOriginal.renameTo(info.getFileDestination());  // just put the original file back
    }

    /**
     * The destination is moved, not copied, into tempDir under the fixed name "original", which
     * leaves its path free for the copy. The method returns null when there was nothing to
     * protect. A failed rename throws a user-facing error key before anything is overwritten.
     */
    protected File backupOriginal(UploadFileInfo info, File tempDir) throws CJException {
        File protectedOriginal = null;
        // need to remove original location to allow for posted file to be copied down to it
        if(info.getFileDestination().exists()) {
            // memo the original
            File tempCopyOfOriginal = new File(tempDir, "original");
            boolean originalMoved = info.getFileDestination().renameTo(tempCopyOfOriginal);
            if(!originalMoved)
                throw new NotifyUserException("Error_backing_up_original");
            protectedOriginal = tempCopyOfOriginal;
        }
        return protectedOriginal;
    }

    /**
     * The method returns true whenever it returns normally. An IOException becomes a
     * NotifyUserException whose key performUpload localizes.
     */
    protected boolean copy(File tempFile, File intendedFile) throws CJException, CJRuntimeException {
          try {
              FileHelper.fileCopy(tempFile, intendedFile, true, false);
          } catch (IOException e) {
              throw new NotifyUserException("Error_copying_file_to_destination");
          }
          return true;
    }
}
