/*
 * Renders a schematic for one piece of predefined equipment as a Visio, DXF or SVG string and
 * saves it to the request's destination file. run checks the request type and passes it to
 * createSchematicFile. That method filters the schematic type, and getSchematicFile rejects
 * user-defined equipment, then getSchematic picks the point list and generator. When the schematic
 * is made for a specification, getFileToSave and incrementNumberInFileName pick a file name that
 * does not exist yet. Failures are returned as ServiceResult objects that carry a message rather
 * than thrown to the caller.
 */
package com.callazo.salamander.renderer.services.schematic;

import com.callazo.green.common.FileHelper;
import com.callazo.salamander.common.StringUtility;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.PointList;
import com.callazo.salamander.foundation.types.SchematicType;
import com.callazo.salamander.renderer.RendererObserver;
import com.callazo.salamander.renderer.RendererResult;
import com.callazo.salamander.renderer.requests.BaseRequest;
import com.callazo.salamander.renderer.services.Service;
import com.callazo.salamander.renderer.services.ServiceProgress;
import com.callazo.salamander.renderer.services.ServiceResult;
import com.callazo.salamander.renderer.services.schematic.dxf.DxfParser;
import com.callazo.salamander.renderer.services.schematic.svg.SvgGenerator;
import com.callazo.salamander.renderer.services.schematic.visio.VisioSchematic;

import java.io.File;

/**
 * Service class for schematic rendering. The supported schematic types are in @see com.callazo.salamander.foundation.types.SchematicType
 * Supported requests types are @see com.callazo.salamander.renderer.services.schematic.SchematicService.Request
 *
 * @see com.callazo.salamander.renderer.services.Service
 * @see SvgGenerator
 * @see com.callazo.salamander.renderer.services.schematic.dxf.DxfParser
 * @see VisioSchematic
 */
public class SchematicService implements Service {

    private Type myType = Type.SCHEMATIC;
    private Request myRequest;
    /**
     * Set at the start of run and cleared at its end, so it reflects only the call in progress.
     */
    private boolean busy;

    @Override
    public void startup(RendererObserver observer) {
        observer.startingService(myType);
    }

    @Override
    public void stop(RendererObserver aObserver) {

    }

    /**
     * Reports zero progress, then either sets a result and calls requestComplete, or, for a
     * request of the wrong type, calls serviceError only.
     */
    @Override
    public void run(BaseRequest request, ServiceProgress progress) {
        RendererObserver observer = request.getObserver();
        observer.reportProgress(request, 0, progress.getOverallComplete());
        busy = true;

        if (request instanceof Request) {
            // Stored in the field before any work, because getFileToSave reads
            // makeForSpecification from this field rather than from its parameter.
            myRequest = (Request) request;
            RendererResult result;
            try {
                result = createSchematicFile(myRequest);
            }
            catch (Exception ex) {
                result = new ServiceResult(Type.SCHEMATIC, "Failed to create Schematic", ex);
            }
            request.setResult(result);
            observer.requestComplete(request);
        }
        else {
            // Send an error back.
            Exception ex = new Exception("Class not supported " + request);
            String msg = "incorrect request is being made to the SchematicService";
            RendererResult result = new ServiceResult(Type.SCHEMATIC, msg, ex);
            observer.serviceError(myType, result);
        }
        busy = false;
    }

    @Override
    public boolean isBusy() {
        return busy;
    }

    @Override
    public BaseRequest getRequest() {
        return myRequest;
    }

    @Override
    public Type getType() {
        return myType;
    }





    /**
     * A null schematic type makes the switch throw a NullPointerException, which is caught below
     * like an unsupported type.
     */
    private RendererResult createSchematicFile(Request myRequest) throws Exception {
        RendererResult result;
        try {
            final SchematicType schematicType = myRequest.getSchematicType();
            switch (schematicType) {
                case visio:
                case dxf:
                case svg:
                    result = getSchematicFile(myRequest);
                    break;
                default:
                    throw new Exception("Unsupported Schematic File Type " + schematicType);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            result = new ServiceResult(Type.SCHEMATIC, "Unable to create schematic file.", ex);
            // The failure is reported here through serviceError and is also returned, so run still
            // sets it as the result and calls requestComplete.
            myRequest.getObserver().serviceError(Type.SCHEMATIC, result);
        }
        return result;
    }

    private String getSchematic(Request request) throws Exception {
        String schematicAsString = null;
        // Get the user points.
        Equipment equipment = request.getEquipment();

        PointList userPoints;
        // Equipment whose type string ends with "interface" uses its user software points; all
        // other equipment uses its user hardware points.
        String type = equipment.getType();
        // If it's an interface get the software points.
        if (type.endsWith("interface")) {
            userPoints = equipment.getUserSoftwarePoints();
        }
        else {
            userPoints = equipment.getUserHardwarePoints();
        }

        // There is no default branch, so any other type leaves the string null; callers reach this
        // only after createSchematicFile has allowed the three listed types.
        switch (request.getSchematicType()) {
            case visio:
                VisioSchematic schematic = new VisioSchematic(request.getConnection(), equipment, userPoints, request.makeForSpecification(), true);
                schematicAsString = schematic.getSchematic(request.shouldRemoveJobBuilderShapes());
                break;
            case dxf:
                DxfParser dxfParser = new DxfParser();
                schematicAsString = dxfParser.getSchematic(request.getConnection(), equipment, userPoints, request.makeForSpecification(), true);
                break;
            case svg:
                SvgGenerator imageGenerator = new SvgGenerator();
                schematicAsString = imageGenerator.getSchematic(request.getConnection(), equipment, userPoints, request.makeForSpecification(), false);
                break;
        }
        return schematicAsString;
    }

    private RendererResult getSchematicFile(Request request) throws Exception {
        RendererResult result;
        Equipment equipment = request.getEquipment();

        // User-defined equipment gets a failure result with a message and no exception, and no
        // file is written.
        if (!equipment.isPredefined()) {
            result = new ServiceResult(Type.SCHEMATIC, "Cannot create a schematic for user-defined equipment", null);
        }
        else {
            String schematicAsString = getSchematic(request);
            // A null schematic is returned directly as a failure, before any file name is chosen
            // or anything is written.
            if (schematicAsString == null) {
                return new ServiceResult(Type.SCHEMATIC, "Unable to find schematic images for " + equipment.getTypeDisplayName(), null);
            }

            File fileToSave = getFileToSave(request.getDestinationFile());
            StringUtility.saveString(schematicAsString, fileToSave);
            // The existence check after saving is the only confirmation that the write worked; a
            // missing file becomes a failure result with its own exception.
            if (fileToSave.exists()) {
                result = new ServiceResult(Type.SCHEMATIC, fileToSave);
            }
            else {
                result = new ServiceResult(Type.SCHEMATIC, "Unable to create schematic.", new Exception("Unable to create schematic."));
            }
        }
        return result;
    }

    /**
     * Outside specification mode the requested file is returned as is and will be written over; in
     * specification mode the name is bumped until an unused one is found.
     */
    private File getFileToSave(File requestedFile) {
        if (myRequest.makeForSpecification()) {
            if (!requestedFile.exists()) {
                return requestedFile;
            }
            File newFile = incrementNumberInFileName(requestedFile);
            // Recurses with the bumped name, so report.2 already existing leads on to report.3,
            // and so on.
            return getFileToSave(newFile);
        }
        return requestedFile;
    }

    /**
     * if the file name has a number, increment it by one
     * If the file name doesn't have a number, add .2
     * @param file the file to operate on.
     * @return the unique file name.
     */
    private File incrementNumberInFileName(File file) {
        // The text after the first dot in the extension-less name is treated as a counter; for
        // example, pump becomes pump.2 and pump.2 becomes pump.3, with FileHelper's extension
        // appended after the number.
        final char dotChar = '.';
        int numberToAppend = 2;
        String fileNameWithoutExtension = FileHelper.removeExtension(file);
        int dotIndex = fileNameWithoutExtension.indexOf(dotChar);
        if (dotIndex > -1) {
            String numberString = fileNameWithoutExtension.substring(dotIndex + 1);
            // If the text after the first dot is not an integer, as in pump.v, a
            // NumberFormatException is thrown, and createSchematicFile turns it into a failure
            // result.
            int currentNumber = Integer.parseInt(numberString);
            numberToAppend = currentNumber + 1;
            fileNameWithoutExtension = fileNameWithoutExtension.substring(0, dotIndex);
        }

        return new File(file.getParentFile(), fileNameWithoutExtension + dotChar + numberToAppend + FileHelper.getExtension(file));
    }

    /**
     * Adds the schematic format, the Job Builder shape option used only for Visio output, and the
     * specification flag that controls file-name bumping.
     */
    public interface Request extends BaseRequest {

        /**
         * @return the schematic type.
         */
        SchematicType getSchematicType();

        /**
         * @return true - remove the Job Builder shapes otherwise don't.
         */
        boolean shouldRemoveJobBuilderShapes();

        /**
         * @return if this is being used to create a Specification.
         */
        boolean makeForSpecification();

    }
}
