/*
 * Handles one uploaded file according to its extension: a .license file is installed as a license,
 * a .war or .addon file is deployed, and anything else is rejected. Every outcome is reported as a
 * small HTML page whose script calls functions on the parent window to show an alert, refresh the
 * listing and re-enable the deploy button. The temporary upload directory is deleted in a finally
 * block, so the uploaded file cannot be used after performUpload returns.
 */
package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.FileHelper;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.pagebuilders.CJInvalidFileException;
import com.callazo.green.web.tools.webapp.WebserverProxy;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

public class WarFileHandler implements UploadHandler
{
    private static final CJTrace trace = new CJTrace(WarFileHandler.class);

    @Override
    public UploadResponse performUpload(Map params, WebBrowserSession wbs, File tempDir)
    {
        // The uploaded file is looked up under the "file" key. A missing entry is turned into a
        // CJInvalidFileException so that the generic catch below answers with the 'Error deploying
        // file' alert.
        File temporaryUploadedFile = (File) params.get("file");
        // The reply is assembled as script text. Each branch appends its statements, and the
        // closing tags are added after the try so that every path ends with complete markup.
        StringBuilder responseContent = new StringBuilder("<HTML><BODY><SCRIPT>");

        //noinspection CatchGenericClass
        try
        {
            if (temporaryUploadedFile == null)
            {
                throw new CJInvalidFileException("File does not exist.");
            }

            final WebserverProxy webserverProxy = new WebserverProxy();
            // FilenameUtils.getExtension returns the text after the last dot, without the dot, so
            // "app.WAR" gives "WAR". The comparisons below ignore case, and a name without a dot
            // gives an empty extension that falls into the rejection branch.
            String extension = FilenameUtils.getExtension(temporaryUploadedFile.getName());

            if ("license".equalsIgnoreCase(extension))
            { // this is a license file...
                try
                {
                    webserverProxy.installLicense(temporaryUploadedFile);
                    // The listing is refreshed only when the install succeeded.
                    responseContent.append("parent.listAllCommand();");
                }
                catch (GeneralSecurityException gse)
                {
                    // A security failure means the license content was rejected. It is only
                    // alerted, while an IOException is also logged as a fault.
                    responseContent.append("alert('Invalid or corrupt license file');");
                }
                catch (IOException e)
                {
                    CJProduct.logFault("Error installing license file", e);
                    responseContent.append("alert('Error installing license file');");
                }

                // The button is re-enabled whichever way the license install ended.
                responseContent.append("parent.deployButton.setDisabled(false);");
            }
            else if ("war".equalsIgnoreCase(extension) || "addon".equalsIgnoreCase(extension))
            {
                // assume this is a war or addon file
                try
                {
                    // The second argument is true only for .addon, so a .war and an .addon go
                    // through the same call and differ only in this flag.
                    webserverProxy.deployWar(temporaryUploadedFile, extension.equalsIgnoreCase("addon"));
                }
                catch (IOException ioe)
                {
                    // An IOException during deployment is reported as a restart-needed message,
                    // localized for the operator. The file name minus its extension and the
                    // product name are the message parameters, and the text is passed through
                    // CJIO.js before it goes inside the quoted alert argument.
                    final PropertyResource staticText = new PropertyResource(wbs.getOperator().getUserLocale(), "StaticText");
                    String msg = lookup(staticText, "DeployRestartNeededMessage", FileHelper.getFileNameMinusExtension(temporaryUploadedFile.getName()), CJProduct.getDistProductName());
                    responseContent.append("alert('" + CJIO.js(msg) + "');");
                }

                // The listing is refreshed even after an IOException, because the deploy call may
                // still have taken effect.
                responseContent.append("parent.listAllCommand();");
                responseContent.append("parent.deployButton.setDisabled(false);");
            }
            else
            {
                responseContent.append("alert('The uploaded file must be an add-on with an .addon extension, a standard web archive file with a .war extension, or a license file with a .license extension.');");
                responseContent.append("parent.deployButton.setDisabled(false);");
            }
        }
        //noinspection CatchGenericClass
        catch (final Exception e)
        {
            // Any other failure, including a missing file, is traced only when tracing is on, but
            // the user always gets the generic alert.
            if (trace.on)
                trace.error(e.getMessage(), e);
            responseContent.append("alert('Error deploying file');");
            responseContent.append("parent.deployButton.setDisabled(false);");
        }
        finally
        {
            // Deleting the whole upload directory here runs after every branch, including
            // exceptions.
            FileHelper.deleteDirectory(tempDir);
        }
        UploadResponse response = new UploadResponse();
        responseContent.append("</SCRIPT></BODY></HTML>");
        response.setContent(responseContent.toString());
        return response;
    }

    /**
     * A thin pass-through that forwards the key and the varargs parameters to
     * PropertyResource.lookup.
     */
    private String lookup(final PropertyResource resource, final String key, final String... params)
    {
        return resource.lookup(key, params);
    }
}
