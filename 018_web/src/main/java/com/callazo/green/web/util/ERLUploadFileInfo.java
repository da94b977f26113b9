/*
 * Imports an uploaded ERL XML document into the equipment found from the current location, or from
 * the node named by a dbid. determineAction always picks an overlay and reload. assign parses the
 * temporary file with external entities and DTD loading off, runs busyCheck on the equipment, then
 * hands the document to EquipmentImportHelper. The temporary file is reported as the destination
 * and is deleted when assignment fails.
 */
package com.callazo.green.web.util;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.ui.CJFileType;
import com.callazo.green.core.utility.EquipmentImportHelper;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class ERLUploadFileInfo extends UploadFileInfo{

    ERLUploadFileInfo(WebBrowserSession wbs, File temporaryUploadedFile, String dbidString){
        super(wbs);

        // A null dbid keeps the base location; a non-numeric one such as "12a", or one naming no
        // node, raises CJRuntimeException from the constructor.
        if (dbidString != null){
            long dbid;
            try {
                dbid = Long.parseLong(dbidString);
            } catch (NumberFormatException e) {
                throw new CJRuntimeException("Invalid dbid for location: "+ dbidString);
            }

            try {
                currentLocation = currentLocation.getSession().getNode(dbid);
            } catch (CoreNotFoundException e) {
               throw new CJRuntimeException("Unable to find location for dbid: "+ dbidString);
            }
        }

        // The file is not checked here; its existence is tested at the start of assign.
        this.temporaryUploadedFile = temporaryUploadedFile;

        filter = CJFileType.erl.getHelper();
    }

    /**
     * ERL uploads always overlay the existing file and reload.
     */
    @Override
    protected void determineAction() throws CJException{
        actions = new Actions(CopyAction.OVERLAY_EXISTING, ApplyAction.RELOAD_ALL);
    }

    @Override
    protected String assign() throws CJException {

        if (!temporaryUploadedFile.exists()){
            throw new CJException("Could not find uploaded file");
        }

        InputStream istream = null;
        try{
            istream = new FileInputStream(temporaryUploadedFile);
            SAXBuilder builder = new SAXBuilder();
            // do not resolve external entities or DTDs from the uploaded document
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document doc = builder.build(istream);
            // The equipment is looked up only after parsing, so a malformed document fails before
            // busyCheck runs.
            CoreNode equipment = currentLocation.findMyEquipment();
            busyCheck(Arrays.asList(equipment));
            EquipmentImportHelper.processDocument(doc, equipment);
        }
        catch ( IOException ex){
            // Every failure, down to any Throwable, becomes a CJException whose message is the
            // file name plus the original message; the original exception is not attached as
            // cause.
            throw new CJException( "Failed to import " + temporaryUploadedFile.getName() + ". " + ex.getMessage());
        }
        catch ( JDOMException ex){
            throw new CJException( "Failed to import " + temporaryUploadedFile.getName() + ". " + ex.getMessage());
        }
        catch ( CJException ex){
            throw new CJException( "Failed to import " + temporaryUploadedFile.getName() + ". " + ex.getMessage());
        }
        catch ( Throwable thrownThing){
            throw new CJException( "Failed to import " + temporaryUploadedFile.getName() + ". " + thrownThing.getMessage());
        }
        finally {
            try {
                // istream is still null when opening the file failed; the NullPointerException
                // from close is caught here and ignored.
                istream.close();
            } catch (Exception e) {
                //do nothing.
            };
        }

        return null;
    }

    @Override
    public void postAssignFailureHandler(){
        // Removes the temporary upload after a failed import.
        temporaryUploadedFile.delete();
    }

    @Override
    public File getFileDestination() {
        // The import reads the uploaded file in place, so the temporary file doubles as the
        // destination.
        return temporaryUploadedFile;
    }

}
