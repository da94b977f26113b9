/*
 * Builds a control program for one equipment selection through LogicRendererAPI and either returns
 * it with validation results or compiles it into a logic file, with an optional extracted preview
 * image. run checks the request flag and calls either createControlProgram(Request) or
 * createLogicFile. Both call the public createControlProgram. It opens a ready-made program or
 * builds one from a header, the equipment logic symbol, ICE symbols and user point symbols. It
 * then applies sequence inputs, parse-file overrides and metric unit conversion to the default
 * value set, embeds the equipment XML and, for files, sets permissions on the marker.
 * getLogicServiceResult then validates the descriptor. The fields controlProgram and myRequest
 * carry the current render between these methods, so run must set the request before
 * createControlProgram reads it.
 */
package com.callazo.salamander.renderer.services.logic;

import com.callazo.green.common.foundation.bundle.Entry;
import com.callazo.green.common.foundation.bundle.EquipmentBundle;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.permissions.Manager;
import com.callazo.green.common.foundation.permissions.Marker;
import com.callazo.green.common.foundation.permissions.Permissions;
import com.callazo.green.common.foundation.permissions.PermissionsId;
import com.callazo.green.common.foundation.permissions.PermissionsType;
import com.callazo.green.common.foundation.permissions.ProcessIdentity;
import com.callazo.green.common.foundation.permissions.SupportedVendors;
import com.callazo.green.common.salamander.i18n.SymbolLocalizer;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.common.PermissionsUtility;
import com.callazo.salamander.common.StringUtility;
import com.callazo.salamander.common.renderer.ControlProgramDescriptor;
import com.callazo.salamander.common.renderer.LogicRendererAPI;
import com.callazo.salamander.common.renderer.LogicRendererException;
import com.callazo.salamander.common.renderer.LogicResourceType;
import com.callazo.salamander.common.renderer.MicroblockDescriptor;
import com.callazo.salamander.common.renderer.RenderError;
import com.callazo.salamander.common.renderer.RenderErrorInstance;
import com.callazo.salamander.common.renderer.ValueSet;
import com.callazo.salamander.foundation.connection.ConnectionInfo;
import com.callazo.salamander.foundation.connection.SalConnection;
import com.callazo.salamander.foundation.datastore.definitions.TemplateDef;
import com.callazo.salamander.foundation.project.ConfigurationInputField;
import com.callazo.salamander.foundation.project.ConfigurationText;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.FilePermissions;
import com.callazo.salamander.foundation.project.FilePermissionsGroup;
import com.callazo.salamander.foundation.project.ICE;
import com.callazo.salamander.foundation.project.LonMapping;
import com.callazo.salamander.foundation.project.Overridable;
import com.callazo.salamander.foundation.project.Point;
import com.callazo.salamander.foundation.project.PointList;
import com.callazo.salamander.foundation.project.SequenceInputField;
import com.callazo.salamander.foundation.project.SequenceOfOperation;
import com.callazo.salamander.foundation.project.xml.writer.EquipmentWriter;
import com.callazo.salamander.foundation.types.PermissionsFileType;
import com.callazo.salamander.foundation.types.Protocol;
import com.callazo.salamander.foundation.types.Sal;
import com.callazo.salamander.foundation.types.Vendor;
import com.callazo.salamander.foundation.types.identifier.LogicIdentifier;
import com.callazo.salamander.foundation.units.LogicUnit;
import com.callazo.salamander.foundation.units.UnitConversion;
import com.callazo.salamander.foundation.units.UnitConverter;
import com.callazo.salamander.renderer.RendererObserver;
import com.callazo.salamander.renderer.RendererResult;
import com.callazo.salamander.renderer.requests.BaseRequest;
import com.callazo.salamander.renderer.services.Service;
import com.callazo.salamander.renderer.services.ServiceProgress;
import com.callazo.salamander.renderer.services.ServiceResult;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.dom4j.Element;

/**
 * Per-render state lives in instance fields that each render overwrites, so renders on one
 * instance must not overlap.
 */
public class LogicService implements Service
{
    //symbol default layout
    public static final int SYMBOL_LEFT_MARGIN = 16;
    public static final int SYMBOL_TOP_MARGIN = 15;
    /**
     * Vertical gap passed to appendSymbol and appendPoint between each appended symbol. The two
     * margins above go to setMargins, and only for newly created programs.
     */
    public static final int SYMBOL_SPACING = 15;
    /**
     * Spacing passed to appendText after each of the two header lines written by addHeader.
     */
    public static final int TEXT_SPACING = 9;
    
    /**
     * Replaces the requested permissions id whenever needsPostMixedSystemsCleanup returns true.
     */
    private static final String FALLBACK_CARRIER_PERMISSIONS_ID = "Carrier Factory";    //$NON-NLS-1$
    
    private Type myType = Type.LOGIC;
    private LogicRendererAPI logicAPI;
    /**
     * Replaced by a fresh list on every convertGlobalUnits call, so it only holds units from the
     * most recent metric render.
     */
    private List<LogicUnit> globalUnits = null;
    /**
     * Preview files are named this prefix plus the current millisecond count plus the extension.
     * For example, a count of 12345 gives preview12345.png.
     */
    private static final String LOGIC_PREVIEW_FILENAME = "preview"; //$NON-NLS-1$
    public static final String LOGIC_PREVIEW_EXTENSION = ".png";    //$NON-NLS-1$
    /**
     * The descriptor under construction. Each createControlProgram call overwrites it, and helpers
     * such as handleValueSets, appendICE and handlePermissions read it rather than their
     * parameters.
     */
    private ControlProgramDescriptor controlProgram = null;
    /**
     * Set only when run receives a Request. It keeps that request after run returns, and
     * createControlProgram reads it through getRequest.
     */
    private Request myRequest;
    private boolean busy;

    public LogicService(LogicRendererAPI logicAPI)
    {
        this.logicAPI = logicAPI;
    }

    @Override
    public void startup(RendererObserver observer)
    {
        // Only announces the service type. No renderer resources are prepared here.
        observer.startingService(myType);
    }

    @Override
    public void stop(RendererObserver observer)
    {
        // Shuts down the shared renderer API, so no descriptor from this service can be created or
        // compiled afterwards.
        logicAPI.shutdown();
    }

    @Override
    public void run(BaseRequest request, ServiceProgress progress)
    {
        final RendererObserver observer = request.getObserver();
        // Reports zero progress for this request before any work starts.
        observer.reportProgress(request, 0, progress.getOverallComplete());

        busy = true;
        // Any other request type gets a service error instead, with no result set on the request
        // and no requestComplete callback.
        if (request instanceof Request)
        {
            myRequest = (Request) request;
            RendererResult result;
            try
            {
                // The flag chooses between an in-memory descriptor with validation only and a
                // compiled logic file on disk.
                if (myRequest.makeControlProgram())
                {
                    result = createControlProgram(myRequest);
                }
                else
                {
                    result = createLogicFile(myRequest);
                }
            }
            catch (Exception e)
            {
                // Any exception from either path becomes a failed result, so the observer still
                // receives requestComplete.
                result = new ServiceResult(Type.LOGIC, "Failed to create control logic", e); //$NON-NLS-1$
            }
            request.setResult(result);
            observer.requestComplete(request);
        }
        else
        {
            Exception exception = new Exception("Class not supported " + request); //$NON-NLS-1$
            String message = "incorrect request is being made to the LogicService"; //$NON-NLS-1$
            RendererResult result = new ServiceResult(Type.LOGIC, message, exception);
            observer.serviceError(myType, result);
        }
        busy = false;
    }
    
    

    @Override
    public boolean isBusy()
    {
        return busy;
    }

    @Override
    public Request getRequest()
    {
        return this.myRequest;
    }

    @Override
    public Type getType()
    {
        return myType;
    }

    private void loadGlobalUnits(SalConnection connection) throws Exception
    {
        try
        {
            // The list is replaced before the template is read. If loading fails, the field is
            // left as an empty list, the original exception is printed, and a new one with a fixed
            // message is thrown.
            globalUnits = new Vector<>();
            Element logicUnitElement = connection.getXmlTemplate("global_logic_units"); //$NON-NLS-1$
            globalUnits.addAll(LogicUnit.loadLogicUnits(logicUnitElement));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new Exception("Unable to locate global logic units");  //$NON-NLS-1$
        }
    }

    private RendererResult createLogicFile(Request request) throws Exception
    {
        // The folder and any missing parents are created before compile writes the logic file and
        // before a preview is extracted into the same folder.
        File rendererFolder = request.getRendererFolder();
        // save control program to rendererFolder as file destinationFile
        rendererFolder.mkdirs();
        final File logicFile = request.getDestinationFile();

        Equipment equipment = request.getEquipment();
        // Protocol takes precedence: a CCN connection gets the CCN classification whatever its
        // SAL. SALs not listed here keep their existing classification.
        if (equipment.getConnection().getConnectionInfo().getSupportedProtocol() == Protocol.CCN)
        {
            equipment.setEquipmentClassification(EquipmentClassification.EQUIPMENT_CLASSIFICATION_CARRIER);
        }
        else if (equipment.getSal() == Sal.UNIVERSAL_CONTROLLER || equipment.getSal() == Sal.AHU_BUILDER || equipment.getSal() == Sal.UPC_OPEN)
        {
            equipment.setEquipmentClassification(EquipmentClassification.EQUIPMENT_CLASSIFICATION_UNIVERSAL_CONTROLLER_OPEN);
        }
        else if (equipment.getSal() == Sal.PLANT_SYSTEM_MANAGER)
        {
            equipment.setEquipmentClassification(EquipmentClassification.EQUIPMENT_CLASSIFICATION_PSM);
        }

        // True makes handlePermissions run, so compiled files carry marker permissions. The
        // descriptor-only path passes false.
        ControlProgramDescriptor cp = createControlProgram(equipment, request.createdBy(), request.getSupportedVendors(), request.getPermissionsId(), true);

        // Lock the control program from the user if the connection asks for it
        final Boolean lockEquipment = equipment.getConnection().getConnectionInfo().lockEquipment();
        // A null setting defers to the two SAL values below. An explicit false never locks, even
        // for those SALs.
        if (lockEquipment == null)
        {
            // No setting from the connection; decide by SAL
            if ((equipment.getSal() == Sal.IVU_DISCOVERY) || (equipment.getSal() == Sal.CARRIER_OPEN_NA_FACTORY))
            {
                cp.lockFromUser();
            }
        }
        else if (lockEquipment)
        {
            cp.lockFromUser();
        }

        // shouldReturnControlProgram is passed as true so the descriptor stays open for compile.
        // The finally block below then decides whether to close it.
        LogicServiceResult result = getLogicServiceResult(logicFile, cp, request.validateForZn(),
                request.validateForCompileErrors(), request.validateForPropertyErrors(),
                true, request.getLanguageInfo());

        try
        {
            // With errors present and the flag off, nothing is compiled and the result is returned
            // with its error lists and no file written.
            if (request.generateEquipmentFileWhenErrorsExist() || !result.hasErrors())
            {
                // A preview request always embeds the image, since it is extracted from the
                // compiled bundle right after.
                boolean includePreviewImage = request.isPreview() || !request.shouldRemoveEquipmentPreview();
                cp.compile(logicFile, equipment.isGeneric(), equipment.getIcon(), includePreviewImage,
                    request.shouldSaveAsPreFiveZeroVersion());

                if (request.isPreview())
                {
                    // For previews the result points at the extracted PNG rather than at the logic
                    // file.
                    result.setActualDestinationFile(extractPreviewImage(rendererFolder, logicFile));
                }
            }
        }
        finally
        {
            // The descriptor is closed only after the compile, unless it is handed back.
            if (!request.shouldReturnControlProgram())
            {
                // The reference is cleared before closing, so the result never holds a closed
                // descriptor. This also runs when compile throws.
                result.setControlProgram(null);
                cp.close();
            }
        }
        return result;
    }
    
    
    public static File extractPreviewImage(File rendererFolder, File logicFile) throws Exception
    {
        // Reads the preview entry from the bundle just compiled, so this needs a logic file that
        // was compiled with the preview image included.
        EquipmentBundle equipmentBundle = new EquipmentBundle(logicFile);
        InputStream previewStream = equipmentBundle.getEntry(Entry.preview).inputStream;

        File previewImage = new File(rendererFolder, LOGIC_PREVIEW_FILENAME +  Calendar.getInstance().getTimeInMillis() + LOGIC_PREVIEW_EXTENSION);
        // The try block closes the entry stream after its bytes are copied into the timestamped
        // file.
        try (InputStream stream = previewStream)
        {
            StringUtility.saveByteArray(StringUtility.getBytesFromInputStream(stream), previewImage);
        }
        return previewImage;
    }
    
    public static File savePreviewImage(BufferedImage image, File rendererFolder) throws Exception
    {
        // Same naming scheme as extractPreviewImage, but the PNG is encoded from an in-memory
        // image with ImageIO.
        String previewPath = rendererFolder.getAbsolutePath() + File.separator + LOGIC_PREVIEW_FILENAME +  Calendar.getInstance().getTimeInMillis() + LOGIC_PREVIEW_EXTENSION;
        File previewImage = new File(previewPath);
        ImageIO.write(image, "png", previewImage);  //$NON-NLS-1$
        return previewImage;
    }

    private RendererResult createControlProgram(Request request) throws Exception
    {
        Equipment equipment = request.getEquipment();
        // False skips permissions, and no destination file is used because nothing is compiled on
        // this path.
        ControlProgramDescriptor cp = createControlProgram(equipment, request.createdBy(), request.getSupportedVendors(), request.getPermissionsId(), false);
        
        ServiceResult result = getLogicServiceResult(null, cp, request.validateForZn(),
                request.validateForCompileErrors(), request.validateForPropertyErrors(),
                request.shouldReturnControlProgram(), request.getLanguageInfo());
        // The flag is set after validation, so it reads true even when the error lists are
        // non-empty. Callers must inspect the lists themselves.
        result.setWasSuccessful(true);
        return result;
    }
    
    public ControlProgramDescriptor getControlProgram()
    {
        return this.controlProgram;
    }

    public ControlProgramDescriptor createControlProgram(Equipment equipment, String createdBy, SupportedVendors supportedVendors,
        PermissionsId permissionsId, boolean shouldSetPermissions) throws Exception
    {
        // The display name is only used as the program name for newly created programs. A leading
        // digit gets an underscore, so 2AHU becomes _2AHU.
        String name = StringUtility.makeSafeFilename(equipment.getDisplayName());
        //handle filenames that begin with a digit
        if(name != null && Character.isDigit(name.charAt(0)))
        {
            name = "_" + name;  //$NON-NLS-1$
        }
         
         
        // Opened programs come whole from one stream, so the header, ICE symbols, user points,
        // conditional logic and classification steps of the other branch are not applied to them.
        if (equipment.getConnection().isEquipmentLogicADotEquipment(equipment.getType(), equipment.getVersion()))
        {
            this.controlProgram = logicAPI.openControlProgram(getRawLogic(equipment.getConnection(), equipment, null));
            controlProgram.overrideCreatedBy(createdBy);
            controlProgram.setLastEditedBy(createdBy);
            controlProgram.setMetric(equipment.isMetric());
        }
        else
        {
            // Build order matters here. Symbols and points must all be appended before
            // evaluateConditionalLogic runs over them.
            controlProgram = logicAPI.createNewControlProgram(name, createdBy);
            controlProgram.setMargins(SYMBOL_LEFT_MARGIN, SYMBOL_TOP_MARGIN);
            getRawLogic(equipment, controlProgram);
            appendUserPoints(equipment, controlProgram);
            controlProgram.evaluateConditionalLogic();
            controlProgram.setEquipmentClassification(equipment.getEquipmentClassification());
        }
        
        // Runs for both branches and writes into the default value set of the program just created
        // or opened.
        handleValueSets(equipment);
        
        controlProgram.setUseUnitaryNaming(equipment.isUseUnitaryNaming());

        // A LON mapping is injected only when a non-empty mapping file name is selected.
        if (equipment.getSelectedLonMappingFileName() != null && equipment.getSelectedLonMappingFileName().length() > 0)
        {
            LonMapping lonMapping = equipment.getConnection().getLonMapping(equipment.getType(), equipment.getVersion(), equipment.getSelectedLonMappingFileName());
            controlProgram.injectLonMappings(new ByteArrayInputStream(lonMapping.getData()));
        }
        
        // Reads the request stored by run, so calling this public method without a prior run
        // leaves getRequest returning null. The flag can only enable trend historian, never turn
        // it off.
        if (getRequest().shouldEnableTrendHistorian())
        {
            setEnableTrendHistorian(true);
        }
        
        // This must stay after handleValueSets so the equipment XML reflects overrides changed
        // during metric conversion. If the writer fails, the program is not created.
        embedEquipmentXml(equipment);
        if ( shouldSetPermissions )
        {
            handlePermissions(supportedVendors, permissionsId, equipment);
        }
        
        return controlProgram;
    }



    private void handleValueSets(Equipment equipment)
    {
        // Every value written in this method goes into this one default value set of the current
        // controlProgram.
        ValueSet defaultValueSet = controlProgram.getDefaultValueSet();
        defaultValueSet.setMetric(equipment.isMetric());
        
        //apply sequence inputs
        applySequenceInputs(equipment, controlProgram, defaultValueSet);
        //apply parse file overrides
        if ( !equipment.isMetric() )
        {
            applyParseFileOverrides(equipment, controlProgram, defaultValueSet);
        }
        
        // Conversion rewrites every property covered by global and ICE units, including the
        // sequence inputs set above. Running sequence inputs again, and parse-file overrides, after
        // it leaves their values as the final ones in the metric case.
        if ( equipment.isMetric() )
        {
            //convert global units
            convertGlobalUnits(equipment, controlProgram, defaultValueSet);
            //convert ice units
            convertIceUnits(equipment, controlProgram, defaultValueSet);
            
            //apply sequence inputs again after conversion
            applySequenceInputs(equipment, controlProgram, defaultValueSet);
            //apply parse file overrides after conversion
            applyParseFileOverrides(equipment, controlProgram, defaultValueSet);
        }
    }



    private void embedEquipmentXml(Equipment equipment)
    {
        // The writer fills a new document rooted at an equipment element. A writer failure is
        // rethrown unchecked, which aborts createControlProgram.
        org.dom4j.Element equipmentElement = Dom4JUtility.createDocument("equipment"); //$NON-NLS-1$
        EquipmentWriter equipmentWriter = new EquipmentWriter(equipmentElement, equipment);
        try
        {
            equipmentWriter.execute();
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Unable to write equipment selections", e); //$NON-NLS-1$
        }
        // Stored as an internal resource at a fixed path inside the program, so each render
        // replaces the selections with the current equipment state.
        controlProgram.addResource(equipmentElement.asXML().getBytes(), 
            "equipmentbuilder/equipment_selections.xml",    //$NON-NLS-1$ 
            "equipment_selections.xml", false, LogicResourceType.EquipmentBuilderInternal);  //$NON-NLS-1$
    }

    private void handlePermissions(SupportedVendors supportedVendors, PermissionsId permissionsId, Equipment equipment)
    {
        // Starts from the defaults for the supported vendors. SAL settings and the cleanup below
        // then adjust them in that order.
        Permissions permissions = PermissionsUtility.getPermissions(supportedVendors);
        FilePermissionsGroup permissionsGroup = equipment.getPermissionsGroup();
        if ( permissionsGroup != null )
        {
            // Only the logic file type's upload, download, view-logic and edit flags are copied
            // from the SAL group.
            FilePermissions logicPermissionsFromSal = permissionsGroup.getPermissionsByFileType(PermissionsFileType.logic);
            PermissionsUtility.applySettingsFromSal(permissions, logicPermissionsFromSal.isPermitUpload(),     
                logicPermissionsFromSal.isPermitDownload(),
                logicPermissionsFromSal.isPermitViewLogic(), 
                logicPermissionsFromSal.isPermitEdit());
        }
    
        // Applied after the SAL settings, so edit and see-logic end up off and the fallback id is
        // used even where the SAL permitted them.
        if (needsPostMixedSystemsCleanup(equipment))
        {
            fixPermissionsSettingsForOldCarrierSALs(permissions);
            permissionsId = new PermissionsId(FALLBACK_CARRIER_PERMISSIONS_ID);
        }
        
        Marker marker = controlProgram.getMarker();
        // The final permissions and id are written to the program's marker under the Equipment
        // process identity.
        PermissionsUtility.setPermissions(marker, supportedVendors, permissionsId, permissions, ProcessIdentity.Equipment);
    }
    
    private void fixPermissionsSettingsForOldCarrierSALs(Permissions permissions)
    {
        // turn off both edit and view logic
        Manager.setPermission(PermissionsType.PermitEdit, permissions, false);
        Manager.setPermission(PermissionsType.PermitSeeLogic, permissions, false);
    }

    private boolean needsPostMixedSystemsCleanup(Equipment equipment)
    {
        boolean needsCleanup = false;
        ConnectionInfo connectionInfo = equipment.getConnection().getConnectionInfo();
        boolean isPostMixedSystems = connectionInfo.isPostMixedSystems();
        Vendor vendor = Vendor.getVendorFromName(connectionInfo.getVendor());
        // True only when the connection is not post-mixed-systems and its vendor name resolves to
        // this vendor constant. Every other combination returns false.
        if (!isPostMixedSystems && vendor == Vendor.Carrier)
        {
            needsCleanup = true;
        }
        return needsCleanup;
    }

    private void setEnableTrendHistorian(boolean trend)
    {
        try
        {
            // Enables each microblock in turn. An exception stops the loop with earlier
            // microblocks already changed, and is only printed.
            List<MicroblockDescriptor> microblocks = controlProgram.getMicroblocks();
            for (MicroblockDescriptor microblock : microblocks)
            {
                microblock.enableTrendHistorian(trend);
            }
        } catch (LogicRendererException e)
        {
            e.printStackTrace();
        }
    }

    private void getRawLogic(Equipment equipment, ControlProgramDescriptor cp) throws Exception
    {
        SalConnection connection = equipment.getConnection();
        // Without a connection nothing is appended, and the new program keeps only its margins
        // before user points are added.
        if (connection != null)
        {
            // Append order fixes the layout: header text, base equipment symbol, the selected
            // ICEs, then the global ICEs.
            addHeader(equipment, cp);
            appendEquipmentLogic(equipment, cp);
            //first ICEs
            List<ICE> iceList = equipment.getSelectedIces(true);
            for (ICE ice : iceList)
            {
                appendICE(ice, cp);
            }
            //then global
            List<ICE> globalIceList = equipment.getGlobalICEs();
            for (ICE ice : globalIceList)
            {
                appendICE(ice, cp);
            }
        }
    }



    public void appendEquipmentLogic(Equipment equipment, ControlProgramDescriptor cp) throws Exception
    {
        // A null ICE requests the base equipment symbol. A null stream appends nothing.
        InputStream equipmentLogic = getRawLogic(equipment.getConnection(), equipment, null);
        if (equipmentLogic != null)
        {
            InputStream filteredStream;
            // The raw stream can be closed right after filtering, because filterLanguages copies
            // its bytes into a new in-memory stream.
            try (InputStream rawLogic = equipmentLogic)
            {
                filteredStream = filterLanguages(rawLogic, equipment.getLocale());
            }
            cp.appendSymbol(filteredStream, SYMBOL_SPACING);
        }
    }
    
    public void appendICE(ICE ice, ControlProgramDescriptor cp) throws Exception
    {
        // Each ICE is fetched through its own connection and equipment, with its reference name
        // and selected option.
        InputStream iceLogicSymbol = getRawLogic(ice.getConnection(), ice.getEquipment(), ice);
        if (iceLogicSymbol != null)
        {
            InputStream filteredStream;
            try (InputStream rawLogic = iceLogicSymbol)
            {
                filteredStream = filterLanguages(rawLogic, ice.getEquipment().getLocale());
            }
            cp.appendSymbol(filteredStream, SYMBOL_SPACING);
            
            // Configuration text is applied right after this ICE's symbol is appended. Its
            // expressions can reach this symbol and earlier ones, but not ICEs appended later.
            if ( ice.getConfigurationText() != null )
            {
                //apply configuration text inputs to the default value set
                ValueSet englishValueSet = controlProgram.getDefaultValueSet();
                applyConfigurationTextInputs(ice.getConfigurationText(), cp, englishValueSet);
            }
        }
    }
    
    private InputStream filterLanguages(InputStream rawStream, Locale locale) throws Exception
    {
        // The buffer size comes from available() and a single read call fills it.
        byte[] symbolBytes = new byte[rawStream.available()];
        rawStream.read(symbolBytes);
        SymbolLocalizer symbolLocalizer = logicAPI.createSymbolLocalizer();
        symbolLocalizer.setSymbolBytes(symbolBytes);
        // Keeps only the text for the given locale, so the appended symbol carries one language.
        symbolLocalizer.removeAllButOneLanguage(locale);
        ByteArrayInputStream singleLanguageStream = new ByteArrayInputStream(symbolLocalizer.getSymbolBytes());
        return new BufferedInputStream(singleLanguageStream);
    }
    
    private void addHeader(Equipment equipment, ControlProgramDescriptor cp)
    {
        final String line1 = equipment.getDisplayName();
        // The display name goes in size 20 and the revision line in size 9, both light gray, with
        // TEXT_SPACING after each.
        cp.appendText(line1, 20, Color.LIGHT_GRAY, TEXT_SPACING, equipment.getLocale());

        // The pattern gives a two-digit month, day and year, then 12-hour time with seconds and an
        // AM/PM marker.
        final String date = StringUtility.formatDate(Calendar.getInstance().getTimeInMillis(), "MM/dd/yy h:mm:ss a"); //$NON-NLS-1$
        final String line2 = "Revision Date: " + date; //$NON-NLS-1$
        cp.appendText(line2, 9, Color.LIGHT_GRAY, TEXT_SPACING, equipment.getLocale());
    }

    public InputStream getRawLogic(SalConnection connection, Equipment equipment, ICE ice)
    {
        
        String equipmentType = equipment.getType();
        // Empty reference names and a false global flag request the base equipment symbol when no
        // ICE is given.
        String iceReferenceName = ""; //$NON-NLS-1$
        String optionReferenceName = ""; //$NON-NLS-1$
        boolean isGlobal = false;

        if (ice != null)
        {
            iceReferenceName = ice.getReferenceName();
            isGlobal = ice.isGlobalIce();
            // The option name is filled only for ICEs with a logic option. Otherwise it stays
            // empty.
            if (ice.hasLogicOption())
            {
                // Get the option value
                optionReferenceName = ice.getSelectedEngineeringOption().getReferenceName();
            }
        }
        // The base identifier is always requested, whatever the equipment or ICE.
        LogicIdentifier logicIdentifier = LogicIdentifier.base;
            
        return connection.getLogicSymbol(equipmentType, equipment.getVersion(), iceReferenceName, optionReferenceName, logicIdentifier, isGlobal);
    }
    private void appendUserPoints(Equipment equipment, ControlProgramDescriptor cp)
    {
        // A failure on one point skips only that point, and the exception is only printed.
        try
        {
            // points
            final PointList userPoints = equipment.getUserPoints();
            // Points are appended in list iteration order, each below the previous one.
            final Iterator<Point> iterator = userPoints.iterator();
            while (iterator.hasNext())
            {
                final Point point = iterator.next();
                try
                {
                    final InputStream pointLogic = getPointLogic(equipment.getConnection(), point);

                    // The point itself is passed along with its logic stream so the appended
                    // symbol can use the point's own settings.
                    cp.appendPoint(pointLogic, SYMBOL_SPACING, point);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private InputStream getPointLogic(SalConnection connection, Point point) throws Exception
    {
        final int type = point.getTypeIndex();
        String symbolName = ""; //$NON-NLS-1$
        // Type indexes 0 to 7 map to fixed logic template names. For example, index 2 selects
        // bi_logic and index 6 selects loop_logic.
        switch(type)
        {
            case(0):
                symbolName = "ai_logic"; //$NON-NLS-1$
                break;
            case(1):
                symbolName = "ao_logic"; //$NON-NLS-1$
                break;
            case(2):
                symbolName = "bi_logic"; //$NON-NLS-1$
                break;
            case(3):
                symbolName = "bo_logic"; //$NON-NLS-1$
                break;
            case(4):
                symbolName = "av_logic"; //$NON-NLS-1$
                break;
            case(5):
                symbolName = "bv_logic"; //$NON-NLS-1$
                break;
            case(6):
                symbolName = "loop_logic"; //$NON-NLS-1$
                break;
            case(7):
                symbolName = "schedule_logic"; //$NON-NLS-1$
                break;
        }
        
        // The name is looked up as a logic symbol template on the equipment's connection.
        return connection.getTemplate(symbolName, TemplateDef.Type.logicsymbol);
    }

    /**
     * Convert global units to metric
     * @param equipment
     * @param cp
     * @param valueSet
     */
    private void convertGlobalUnits(Equipment equipment, ControlProgramDescriptor cp, ValueSet valueSet)
    {
        try
        {
            // The units are reloaded from the connection on every call. A failure in loading or
            // converting is printed and skips the rest of the global conversion, and
            // handleValueSets carries on.
            loadGlobalUnits(equipment.getConnection());
            convertUnits(globalUnits, cp, valueSet);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Convert ICE units to metric
     * @param equipment
     * @param cp
     * @param valueSet
     */
    private void convertIceUnits(Equipment equipment, ControlProgramDescriptor cp, ValueSet valueSet)
    {
        SalConnection connection = equipment.getConnection();
        // Only the selected ICEs are converted. Each one's unit list is fetched with its own
        // reference name and global flag.
        List<ICE> iceList = equipment.getSelectedIces(true);
        for (ICE ice: iceList)
        {
            String iceReferenceName = ice.getReferenceName();
            List<LogicUnit> units = connection.getLogicUnits(equipment.getType(), equipment.getVersion(), 
                    iceReferenceName, ice.isGlobalIce());
            convertUnits(units, cp, valueSet);
            
        }
    }

    /**
     * Convert units on a set of logic fields
     * @param units List of logic units
     * @param cp
     * @param valueSet
     */
    private void convertUnits(List<LogicUnit> units, ControlProgramDescriptor cp, ValueSet valueSet)
    {
        for (LogicUnit unit: units)
        {
            // Each conversion reads the property's current value, so running the conversion twice
            // on one program would convert twice. handleValueSets calls it once per render.
            convertExpressionValue(unit, cp, valueSet);                      
        }
    }
    
    private void applySequenceInputs(Equipment equipment, ControlProgramDescriptor cp, ValueSet valueSet)
    {
        try
        {
            // Any exception from reading the sequence or applying it is ignored without being
            // printed.
            SequenceOfOperation soo = equipment.getSequenceOfOperation();
            applySequenceInputs(soo, cp, valueSet);
            
        }
        catch (Exception e)
        {
        }
    }
    
    private void applySequenceInputs(SequenceOfOperation soo, ControlProgramDescriptor cp, ValueSet valueSet)
    {
        try
        {
            List<SequenceInputField> inputFieldList = soo.getInputFields();
            for (SequenceInputField field: inputFieldList)
            {
                // Null fields and fields without an expression are skipped. The rest write the
                // field's value with its own behavior.
                if ( field != null && field.hasExpression() )
                {
                    String expression = field.getExpression();
                    setExpressionValue(expression, field.getValue(), cp, field.getBehavior(), valueSet);
                }
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    private void applyConfigurationTextInputs(ConfigurationText configurationText, ControlProgramDescriptor cp, ValueSet valueSet)
    {
        try
        {
            // Reference-name modifiers are collected here and applied in their original order once
            // every other field is done. The other fields therefore address microblocks by the
            // names they had before any change.
            List<ConfigurationInputField> refNameModifiers = new ArrayList<>();
            final List<ConfigurationInputField> inputFieldList = configurationText.getInputFields();
            for ( final ConfigurationInputField field: inputFieldList )
            {
                if ( field != null && field.hasExpressions() )
                {
                    if ( field.doesModifyReferenceName() )
                    {
                        //fields that modify reference names are applied after all others
                        refNameModifiers.add(field);
                    }
                    else
                    {
                        setExpressions(field, cp, valueSet);
                    }
                }
            }
            //now do those to modify the reference names
            for ( final ConfigurationInputField field: refNameModifiers )
            {
                setExpressions(field, cp, valueSet);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    private void applyParseFileOverrides(Equipment equipment, ControlProgramDescriptor cp, ValueSet valueSet)
    {
        final List<Overridable> overrides = equipment.getOverrides();
        for ( final Overridable override: overrides )
        {
            // Only overrides of type parse_file are applied. Others are left for different
            // consumers.
            if ( "parse_file".equals(override.getType()) ) //$NON-NLS-1$
            {
                String value = override.getValue();
                // In the metric case an override not yet marked metric is converted, changed and
                // marked metric, so a later render does not convert it again. Because
                // embedEquipmentXml runs after handleValueSets, the embedded equipment XML carries
                // the converted value. Conversion uses one digit left and two right, with half
                // rounding.
                if ( equipment.isMetric() && !override.isMetric() )
                {
                    // A non-numeric value comes back unchanged from convertValue but is still
                    // marked metric.
                    value = convertValue(override.getConversionMethod(), value, 1, 2, true);
                    override.setMetric(true);
                    override.setValue(value);
                }
                // Overrides always replace the property value, never prepend or append to it.
                setExpressionValue(override.getName(), value, cp, "replace", valueSet); //$NON-NLS-1$
            }
        }
        
    }
    
    private void setExpressions(ConfigurationInputField field, ControlProgramDescriptor cp, ValueSet valueSet)
    {
        List<String> expressionList = field.getExpressionList();
        for ( String expression: expressionList )
        {
            // Every expression of the field receives the same value and behavior.
            setExpressionValue(expression, field.getValue(), cp, field.getBehavior(), valueSet);
        }
    }
    
    private void setExpressionValue(String expression, String value, ControlProgramDescriptor cp, String behavior, ValueSet valueSet)
    {
        // The expression is parsed twice: its first part names the microblock and its second part
        // names the property.
        MicroblockDescriptor microblock = getMicroblock(expression, cp);
        if ( microblock != null )
        {
            String webctrlProperty = getWebctrlProperty(expression);
            String valueFromSymbol = microblock.getProperty(webctrlProperty);
            // A missing microblock, a missing property or a null value records a property error on
            // cp instead of writing anything.
            if ( valueFromSymbol != null && value != null )
            {
                try
                {
                    // With an existing value AHU and input 1, prepend gives 1AHU, append gives
                    // AHU1, and any other behavior gives 1.
                    if ( "prepend".equals(behavior) ) //$NON-NLS-1$
                    {
                        value = value + microblock.getProperty(webctrlProperty);
                    }
                    else if ( "append".equals(behavior) ) //$NON-NLS-1$
                    {
                        value = microblock.getProperty(webctrlProperty) + value;
                    }
                    microblock.setProperty(webctrlProperty, value, valueSet);
                }
                catch (LogicRendererException e)
                {
                    // A failed write is only printed. No property error is added for it.
                    e.printStackTrace();
                }
            }
            else
            {
                addPropertyError(expression, cp);
            }
        }
        else
        {
            addPropertyError(expression, cp);
        }
    }

    /**
     * Convert the value of a logic unit object to its metric equivalent
     * @param logicUnit
     * @param cp
     * @param valueSet
     */
    private void convertExpressionValue(LogicUnit logicUnit, ControlProgramDescriptor cp, ValueSet valueSet)
    {
        String expression = logicUnit.getGqlExpression();

        MicroblockDescriptor microblock = getMicroblock(expression, cp);
        if ( microblock != null )
        {
            String webctrlProperty = getWebctrlProperty(expression);
            String value = microblock.getProperty(webctrlProperty);
            // A missing microblock or property is skipped silently here, unlike
            // setExpressionValue, which records a property error.
            if (value !=  null)
            {
                String convertedValue = convertValue( logicUnit.getConversionMethod(), value,
                    logicUnit.getDigitsLeft(), logicUnit.getDigitsRight(), logicUnit.isHalfRound());
                try
                {
                    microblock.setProperty(webctrlProperty, convertedValue, valueSet);
                }
                catch (LogicRendererException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
    
    private MicroblockDescriptor getMicroblock(String expression, ControlProgramDescriptor cp)
    {
        MicroblockDescriptor microblock = null;
        String[] values = StringUtility.parseGqlExpression(expression);
        if ( values != null )
        {
            // If the expression does not parse, null is returned, and callers treat that the same
            // as an unknown microblock.
            microblock = cp.getMicroblock(values[0]);
        }
        return microblock;
    }
    
    private String getWebctrlProperty(String expression)
    {
        String webctrlProperty = null;
        String[] values = StringUtility.parseGqlExpression(expression);
        if ( values != null )
        {
            // The second parsed part is the property name. An unparseable expression yields null.
            webctrlProperty = values[1];
        }
        return webctrlProperty;
    }

    private String convertValue(UnitConversion conversionMethod, String value, int digitsLeft, int digitsRight, boolean halfRound)
    {
        try
        {
            double valueAsDouble = Double.parseDouble(value);
            double convertedValueAsDouble = UnitConverter.callUnitConverterMethod(conversionMethod,
                valueAsDouble);
            // The converted number is formatted with the given left and right digit counts and
            // optional half rounding.
            return UnitConverter.formatNumber(convertedValueAsDouble, digitsLeft, digitsRight, halfRound);
        }
        catch (NumberFormatException e)
        {
            //non-numeric values are returned unchanged
            return value;
        }
    }
    
    private void addPropertyError(String invalidExpression, ControlProgramDescriptor cp)
    {
        final String errorMessage = "The expression \"" + invalidExpression + "\" is not valid";    //$NON-NLS-1$    //$NON-NLS-2$
        final RenderError error = new RenderErrorInstance(errorMessage);
        // The error is recorded on the descriptor and reaches a result only when
        // getLogicServiceResult is asked to validate property errors.
        cp.addPropertyError(error);
    }

    private LogicServiceResult getLogicServiceResult(File destinationFile, ControlProgramDescriptor cp,
            boolean validateZn, boolean validateCompileErrors, boolean validatePropertyErrors,
            boolean shouldReturnControlProgram, LanguageInfo languageInfo)
    {
        LogicServiceResult result = new LogicServiceResult(destinationFile, languageInfo);
        // With a null descriptor the result is returned with no error lists set.
        if (cp != null)
        {
            // ZN and compile validation are exclusive, and ZN takes precedence when both are
            // requested. Property errors are checked independently below.
            if (validateZn)
            {
                // Validate for ZN
                List<RenderError> znErrors = cp.validateForZN();
                result.setZnErrors(znErrors);
                if (!znErrors.isEmpty())
                {
                    // Validation only ever sets the success flag to false. Empty error lists leave
                    // it as the result was constructed.
                    result.setWasSuccessful(false);
                }
            }
            else if (validateCompileErrors)
            {
                // Validate for compile errors
                List<RenderError> compileErrors = cp.validate();
                result.setCompileErrors(compileErrors);
                if (!compileErrors.isEmpty())
                {
                    result.setWasSuccessful(false);
                }
            }
            if (validatePropertyErrors)
            {
                // Validate property errors
                final List<RenderError> propertyErrors = cp.getPropertyErrors();
                result.setPropertyErrors(propertyErrors);
                if ( !propertyErrors.isEmpty() )
                {
                    result.setWasSuccessful(false);
                }
            }
            // Either the result takes the open descriptor or it is closed here. Callers that
            // compile afterwards must pass true.
            if (shouldReturnControlProgram)
            {
                result.setControlProgram(cp);
            }
            else
            {
                cp.close();
            }
        }
        return result;
    }
    
    /**
     * Flags read by run, createLogicFile, createControlProgram and getLogicServiceResult to choose
     * the path, validation, locking of output and preview handling.
     */
    public interface Request extends BaseRequest
    {
        /**
         * True makes run return a validated descriptor only. False makes it compile a logic file.
         */
        boolean makeControlProgram();
        /**
         * When true the open descriptor is placed on the result and the caller must close it.
         */
        boolean shouldReturnControlProgram();
        boolean isPreview();
        LanguageInfo getLanguageInfo();
        boolean validateForZn();
        boolean validateForCompileErrors();
        boolean validateForPropertyErrors();
        String createdBy();
        /**
         * When true the file is compiled even if validation reported errors.
         */
        boolean generateEquipmentFileWhenErrorsExist();
        boolean shouldEnableTrendHistorian();
        /**
         * When true the preview image is left out of the compiled file, except for preview
         * requests.
         */
        boolean shouldRemoveEquipmentPreview();
        boolean shouldUseValueSets();
        SupportedVendors getSupportedVendors();
        PermissionsId getPermissionsId();
        boolean shouldSaveAsPreFiveZeroVersion();
    }
}
