/*
 * Handles an upload of tzupdater.jar, either directly or inside a zip. The destination is always
 * tzupdater.jar from the tzupdater file helper, whatever name was uploaded. determineAction
 * unpacks the jar from a zip if needed and refuses to go on until the user confirms. assign then
 * starts a server shutdown-and-restart on a new thread and returns a localized message.
 */
package com.callazo.green.web.util;

import com.callazo.green.common.CJException;
import com.callazo.green.common.FileHelper;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.main.CoreApp;
import com.callazo.green.core.ui.CJFileType;
import com.callazo.green.web.command.Shutdown;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class TzupdaterUploadFileInfo extends UploadFileInfo {

    /**
     * Set only when a zip was uploaded. extractTzupdater builds its result path from this field's
     * parent directory, so it must be assigned before that call.
     */
    File originalZip;
    TzupdaterUploadFileInfo(WebBrowserSession wbs, File temporaryUploadedFile, ConfirmState confirmed) {
        super(wbs);
        confirmState = confirmed;
        this.temporaryUploadedFile = temporaryUploadedFile;

        intendedDestinationFile = CJFileType.tzupdater.getHelper().createFileFromString("tzupdater.jar");
        this.filter = CJFileType.tzupdater.getHelper();
    }

    @Override
    protected void determineAction() throws CJException {
        if (temporaryUploadedFile.getName().endsWith(".zip")){
            originalZip = temporaryUploadedFile;
            // From here on, the temporary file is the extracted jar rather than the zip that
            // validate checked with the filter.
            temporaryUploadedFile = extractTzupdater(temporaryUploadedFile);
        }
        // An unconfirmed request always ends in ConfirmMessageException, so actions are set only
        // when the request arrives again with confirmed=true.
        if (confirmState == ConfirmState.CONFIRMED){
            actions = new Actions(CopyAction.OVERLAY_EXISTING, ApplyAction.RELOAD_ALL);
        }
        else {
            throw new ConfirmMessageException("Time_Change_Server_Restart");
        }
    }

    /**
     * Writes the first entry whose name ends in tzupdater.jar, from any folder in the archive, as
     * tzupdater.jar beside the zip. An IOException, or a zip with no such entry, falls through to
     * NotifyUserException.
     */
    private File extractTzupdater(File zipWithTzupdater) throws CJException
    {
        ZipFile zipFile = null;
        try{
            zipFile = new ZipFile(zipWithTzupdater);
            Enumeration fileEnumerator = zipFile.entries();
            while (fileEnumerator.hasMoreElements())
            {
                ZipEntry ze = (ZipEntry) fileEnumerator.nextElement();
                if (ze.getName().endsWith("tzupdater.jar"))
                {
                  InputStream in = zipFile.getInputStream(ze);
                  FileHelper.extractEntryToFile("tzupdater.jar", in, zipWithTzupdater.getParentFile(), true);
                  return new File(originalZip.getParentFile(), "tzupdater.jar");

                }
            }
        }
        catch (IOException e)
        {
        } finally
        {
            // The finally block closes the archive on every path, including the early return after
            // extraction.
            if (zipFile != null)
                FileHelper.closeQuiet(zipFile);
        }
        throw new NotifyUserException("Invalid_tzupdater_zip");
    }

    @Override
    protected String assign() throws CJException {
        if (actions.applyAction == ApplyAction.RELOAD_ALL){
            // The restart runs on its own thread so this request can still return its message to
            // the browser.
            new Thread(new Shutdown.ExitRunner(CoreApp.ExitCode.SHUTDOWN_AND_RESTART)).start();
            return new PropertyResource(wbs.getOperator().getUserLocale(), "StaticText").lookup("System_restart_started");
        }
        return null;
    }

    @Override
    public void postAssignFailureHandler() {
        // On failure the temporary file is removed; after a zip upload, this is the extracted jar.
        temporaryUploadedFile.delete();
    }
}
