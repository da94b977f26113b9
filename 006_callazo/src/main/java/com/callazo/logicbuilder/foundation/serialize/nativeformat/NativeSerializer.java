package com.callazo.logicbuilder.foundation.serialize.nativeformat;

import com.callazo.green.common.Feature;
import com.callazo.green.common.FileHelper;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.foundation.EquipmentIconUtility;
import com.callazo.green.common.foundation.JDomUtility;
import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.green.common.foundation.ListUtil;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.glyph.GlyphLord;
import com.callazo.green.common.foundation.graphics.patterns.PatternLord;
import com.callazo.green.common.foundation.languages.LanguageFontRelations;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.languages.ResourceLookup;
import com.callazo.green.common.foundation.permissions.Manager;
import com.callazo.green.common.foundation.permissions.Marker;
import com.callazo.green.common.foundation.permissions.MessageManager;
import com.callazo.green.common.foundation.permissions.PermissionsType;
import com.callazo.green.common.foundation.permissions.ProcessIdentity;
import com.callazo.green.common.foundation.permissions.Source;
import com.callazo.green.common.foundation.serialize.DataInputter;
import com.callazo.green.common.foundation.serialize.DataOutputter;
import com.callazo.green.common.foundation.serialize.DataOutputterEx;
import com.callazo.green.common.foundation.serialize.EntryInputStreamInfo;
import com.callazo.green.common.foundation.serialize.FormatVersion;
import com.callazo.green.common.foundation.serialize.LogicBuilderInputterInteraction;
import com.callazo.green.common.foundation.serialize.SecureSignedZipStreamDataInputter;
import com.callazo.green.common.foundation.serialize.SecureSignedZipStreamDataOutputter;
import com.callazo.green.common.foundation.serialize.SignedZipStreamDataOutputter;
import com.callazo.green.common.foundation.serialize.SignedZipStreamInputterInteraction;
import com.callazo.green.common.foundation.serialize.UnsecureDataOutputter;
import com.callazo.green.common.foundation.serialize.VersionText;
import com.callazo.green.common.foundation.serialize.ZipStreamDataInputter;
import com.callazo.green.common.foundation.serialize.ZipStreamDataOutputter;
import com.callazo.green.encryptpermissions.CipherUtility;
import com.callazo.green.toolscommon.meta.MetaContextID;
import com.callazo.green.toolscommon.revision.CJVRevisionSerializer;
import com.callazo.green.toolscommon.revision.Revision;
import com.callazo.green.toolscommon.serialization.foundation.XmlAttributeHelper;
import com.callazo.green.xeikon.JDOMHelper;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.foundation.ControlProgramMetaMicroblocks;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.LogicListInstance;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.RectangularDirtyRegion;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.VersionInfo;
import com.callazo.logicbuilder.foundation.choice.Choice;
import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.connection.ConnectionAssistant;
import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.interfaces.EditOrderContainer;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.LogicListVisitor;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.RnetMenuOrderContainer;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.links.editor.WireOptimizer;
import com.callazo.logicbuilder.foundation.microblock.MetaMicroblockInstance;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinitionReader;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.microblock.MultiblockDefinition;
import com.callazo.logicbuilder.foundation.microblockfixer.FixRunner;
import com.callazo.logicbuilder.foundation.properties.ComparableProperties;
import com.callazo.logicbuilder.foundation.properties.GQLProperty;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.properties.PathWithDisplayName;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.serialize.BufferResourceInputter;
import com.callazo.logicbuilder.foundation.serialize.BufferSerializer;
import com.callazo.logicbuilder.foundation.serialize.DOMReaderWriter;
import com.callazo.logicbuilder.foundation.serialize.FileAndFormat;
import com.callazo.logicbuilder.foundation.serialize.FileFilterEx;
import com.callazo.logicbuilder.foundation.serialize.FileResourceInputter;
import com.callazo.logicbuilder.foundation.serialize.FileSerializer;
import com.callazo.logicbuilder.foundation.serialize.ImageResourceInputter;
import com.callazo.logicbuilder.foundation.serialize.ResourceInputter;
import com.callazo.logicbuilder.foundation.serialize.SerializeErrorInteraction;
import com.callazo.logicbuilder.foundation.serialize.SerializerFormat;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.readerwriters.FigureReaderWriter;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.readerwriters.LabelReaderWriter;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.readerwriters.MicroblockDefaultsReaderWriter;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.readerwriters.MicroblockReaderWriter;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.readerwriters.ResourceDirectorReaderWriter;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.readerwriters.WireReaderWriter;
import com.callazo.logicbuilder.foundation.serialize.symbolformat.SymbolSerializer;
import com.callazo.logicbuilder.foundation.serialize.upgrade.UpgradeService;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.XeikonSerializer;
import com.callazo.logicbuilder.foundation.services.AddService;
import com.callazo.logicbuilder.foundation.services.ChoiceEditor;
import com.callazo.logicbuilder.foundation.services.ChoiceService;
import com.callazo.logicbuilder.foundation.services.FileSerializationService;
import com.callazo.logicbuilder.foundation.services.GraphicPropertyService;
import com.callazo.logicbuilder.foundation.services.MultiblockShapeService;
import com.callazo.logicbuilder.foundation.shape.ImageLord;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifierLord;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Fills both the file serializer and the buffer serializer roles; one instance holds the
 * reader-writers and file filters and is reused for every load and save.
 */
public class NativeSerializer implements FileSerializer, BufferSerializer
{
    /**
     * Supplies the layout of one format. getSourceDirectory is prefixed directly onto entry names
     * such as source.xml and preview.png, so it must carry its own trailing separator: "source/"
     * gives "source/source.xml". getInfoXMLEntryPath names the entry that is read before anything
     * else.
     */
    public interface NativeSerializerInfo
    {
        /**
         * Returned by toString, so it is what a list of serializers shows for this one.
         */
        String getName();

        String getInfoXMLEntryPath();

        String getSourceDirectory();

        /**
         * Called once from the constructor with this serializer; the result becomes the save
         * filters, and canSerializeIn matches file extensions against it.
         */
        List<FileFilterEx> getFileFilters(FileSerializer fileSerializer, Foundation.ApplicationContext context);
    }

    /**
     * Adds nothing of its own; loading only calls the reporting, language and notification methods
     * that this interface inherits.
     */
    public interface NativeInSerializerInteraction extends XeikonSerializer.XeikonInSerializerInteraction
    {
    }

    /**
     * Tells a save what to write and how: which logic list's items go into source.xml, which value
     * sets are written, whether a preview is rendered, and whether program-level meta microblocks
     * are culled.
     */
    public interface NativeOutSerializerInteraction extends SerializeErrorInteraction
    {
        LogicBlock getTopLevelLogicBlockToWriteOut();

        LanguageInfo getLanguageInfo();

        List<ValueSetIdentifier> getValueSets();

        /**
         * When true, writeOutControlProgramContents renders the list to a PNG before info.xml is
         * built, so that the image's offset can be recorded in info.xml.
         */
        boolean shouldIncludePreviewImage();

        /**
         * When true, program-level meta microblocks are reduced by cullUnreferencedMetaMicroblocks
         * to those that attached LON_ELEMENT meta microblocks point at by unique ID.
         */
        boolean shouldOnlyCopyReferencedControlProgramMetaMicroblocks();

        /**
         * Its contents decide which microblocks, wires, labels and figures go into source.xml and
         * into the statistics. Multiblock definitions, program meta microblocks and the execution
         * order still come from the whole program.
         */
        LogicList getTopLevelLogicListToWriteOut();
    }

    /**
     * Additions that only serializeOutToSpecificFile consults.
     */
    public interface NativeOutFileSerializerInteraction extends NativeOutSerializerInteraction
    {
        /**
         * Called when the file name check fails; the save then returns false before any backup,
         * notification or write.
         */
        void warnUserFileNameIsIllegal(String controlProgramName, String reason);

        /**
         * When true, the program takes the target file as its own (file, title, last saved name
         * and serializer class) before anything is written; when false, those stay as they were.
         */
        boolean shouldUpdateCurrentControlProgram();

        /**
         * Passed straight to the legality check shared with the compiled serializer.
         */
        boolean allowPoundSignsInFileName();
    }

    /**
     * Error kinds attached to ErrorHolders, so that callers can tell a refusal for a given reason
     * apart from a plain failure.
     */
    public enum ErrorType implements ErrorHolder.ErrorType
    {
        RequiredPermissionsMissing,
        /**
         * Raised by readInMarker when the marker lacks edit permission and the context is not the
         * all-access tool.
         */
        NotPermitted,
        NotOwnerFile,
        /**
         * Raised on both read and write when more than one value set is present and the value set
         * feature is not supported.
         */
        ValueSetsNotSupported,
        VersionNotSupported
    }
    
    /**
     * Built by the info object in the constructor; canSerializeIn and getSaveFileFilters use it.
     */
    private List<FileFilterEx> saveFileFilters;
    /**
     * One filter covering .equipment, .logic and .logicsource, built by initOpenFileFilters.
     */
    protected List<FileFilterEx> openFileFilters;
    protected NativeSerializerInfo nativeSerializerInfo;
    protected ServiceDirector serviceDirector;
    protected GlyphLord glyphLord;
    protected ControlProgramLord controlProgramLord;
    protected AddService addService;
    protected GraphicPropertyService graphicPropertyService;
    /**
     * The root librarian. readCustomChoices uses its choice lord, while microblocks are read
     * through each program's own librarian.
     */
    private Librarian librarian;
    /**
     * Converts the revision history to and from the revision-history element of info.xml.
     */
    private CJVRevisionSerializer revisionSerializer;
    /**
     * This reader-writer and the ones below are created once and then shared by every load and
     * save that this instance runs.
     */
    protected MicroblockReaderWriter microblockReaderWriter;
    protected WireReaderWriter wireReaderWriter;
    protected LabelReaderWriter labelReaderWriter;
    protected FigureReaderWriter figureReaderWriter;
    protected MicroblockDefaultsReaderWriter microblockDefaultsReaderWriter;
    /**
     * Built with the source directory prefix, the same prefix that is used for source.xml.
     */
    protected ResourceDirectorReaderWriter resourceDirectorReaderWriter;
    protected MicroblockDefinitionReader microblockDefinitionReader;
    protected Foundation.ApplicationContext applicationContext;

    //*********************************************************************************************
    // Constructor
    //*********************************************************************************************
    public NativeSerializer(NativeSerializerInfo nativeSerializerInfo,
                            ServiceDirector serviceDirector,
                            PatternLord patternLord,
                            Librarian rootLibrarian,
                            ResourceLookup resourceLookup,
                            LanguageFontRelations fontRelations,
                            GlyphLord glyphLord,
                            ControlProgramLord controlProgramLord,
                            Foundation.ApplicationContext applicationContext)
    {
        this.nativeSerializerInfo = nativeSerializerInfo;
        this.serviceDirector = serviceDirector;
        this.glyphLord = glyphLord;
        this.controlProgramLord = controlProgramLord;
        // Both services are fetched before the null check below, so a missing AddService or
        // GraphicPropertyService makes construction fail at once with a RuntimeException. The
        // serializer must therefore be created after both services are registered with the
        // director.
        addService = serviceDirector.getService(AddService.class);
        graphicPropertyService = serviceDirector.getService(GraphicPropertyService.class);

        resourceDirectorReaderWriter = new ResourceDirectorReaderWriter(nativeSerializerInfo.getSourceDirectory());

        // Passes this serializer back to the info object; the applicationContext used here is the
        // parameter, because the field is only assigned on the next line.
        saveFileFilters = nativeSerializerInfo.getFileFilters(this, applicationContext);
        this.applicationContext = applicationContext;

        this.librarian = rootLibrarian;

        if (addService==null || graphicPropertyService==null)
        {
            throw new RuntimeException("Native Serializer requires the AddService and GraphicPropertyService!" +
                    " They have not been instantiated yet! You need to move some things around.");
        }

        // The reader-writers take the pattern lord, the service director, and the image and choice
        // lords of the root librarian; only figures get the pattern lord.
        initializeReaderWriter(patternLord, serviceDirector, rootLibrarian.getImageLord(), rootLibrarian.getChoiceLord(), applicationContext);

        initOpenFileFilters();

        microblockDefinitionReader = new MicroblockDefinitionReader(rootLibrarian.getChoiceLord(), rootLibrarian.getDisplayedFieldRuleReaderWriterLord(), rootLibrarian.getImageLord());
    }

    /**
     * Creates the per-type reader-writers and the revision serializer; each is then kept in a
     * field for the life of this instance.
     */
    private void initializeReaderWriter(PatternLord patternLord, ServiceDirector serviceDirector, ImageLord imageLord, ChoiceLord choiceLord, Foundation.ApplicationContext applicationContext)
    {
        microblockReaderWriter = new MicroblockReaderWriter(serviceDirector, applicationContext);
        wireReaderWriter = new WireReaderWriter(applicationContext);
        labelReaderWriter = new LabelReaderWriter(applicationContext);
        figureReaderWriter = new FigureReaderWriter(patternLord, applicationContext);
        microblockDefaultsReaderWriter = new MicroblockDefaultsReaderWriter();
        revisionSerializer = new CJVRevisionSerializer(new XmlAttributeHelper());
    }

    /**
     * Protected, so a subclass can replace the open filters; it runs from the constructor. The
     * single filter built here accepts all three extensions under the text found by the
     * control-program-file-description resource key.
     */
    protected void initOpenFileFilters()
    {
        openFileFilters = new ArrayList<FileFilterEx>();

        String filterResourceKey = "control-program-file-description";

        openFileFilters.add(SerializerFormat.getAppropriateFileFilter(this, filterResourceKey, ".equipment", ".logic", ".logicsource"));
    }

    public String toString()
    {
        return nativeSerializerInfo.getName();
    }

    //*********************************************************************************************
    // serializeOutUsingCorrectInteraction
    //*********************************************************************************************
    public boolean serializeOutUsingCorrectInteraction(FileAndFormat fileInfo,
                                                       ControlProgram controlProgramToSave,
                                                       FileSerializationService.SerializeOutUnknownInteraction serializeOutUnknownInteraction,
                                                       LanguageLocaleCorrelator languageLocaleCorrelator, String lastEditedBy)
    {
        // Asks the unknown interaction for its native file variant. A null answer makes the method
        // return false without touching the file.
        NativeOutFileSerializerInteraction currentSerializeOutInteraction
                = serializeOutUnknownInteraction.getNativeOutFileSerializerInteraction();
        return (currentSerializeOutInteraction != null) && serializeOutToSpecificFile(fileInfo.file,
                controlProgramToSave,
                currentSerializeOutInteraction, languageLocaleCorrelator, lastEditedBy);
    }

	public ControlProgram serializeInUsingCorrectInteraction(File file,
                                                             boolean addToControlProgramLord,
                                                             FileSerializationService.SerializeInUnknownInteraction unknownInteraction,
                                                             LanguageLocaleCorrelator languageLocaleCorrelator,
                                                             SerializationContext serializationContext)
    {
        // The native interaction is passed on even when it is null; serializeInSpecificFile then
        // returns null.
        NativeInSerializerInteraction interaction = unknownInteraction.getNativeSerializerInteraction();
        return serializeInSpecificFile(file, addToControlProgramLord, interaction, languageLocaleCorrelator, serializationContext);
    }

    //*********************************************************************************************
    // serializeInSpecificFile
    //*********************************************************************************************
    public ControlProgram serializeInSpecificFile(File file,
                                          boolean addToControlProgramLord,
                                          NativeInSerializerInteraction interaction,
                                          LanguageLocaleCorrelator languageLocaleCorrelator,
                                          SerializationContext serializationContext)
    {
        // Returns before any notification, so a null interaction gets neither a started call nor a
        // complete call.
        if (interaction==null)
        {
            return null;
        }

        // check if the file exists
        if(!file.exists())
        {
            // A missing file is reported as fatal before notifySerializationStarted, so no
            // completion notice follows it either.
            interaction.reportSerializationError(new ErrorHolder(interaction.getLanguageInfo().getText("File_not_found") + "\n" + file.getAbsolutePath(), (String) null, ErrorLevel.FATAL));
            return null;
        }

        interaction.notifySerializationStarted(file.getName());

        // The program is created empty here and filled in place by the reading steps; on any
        // failure the reference is set to null instead.
        ControlProgram controlProgram = new ControlProgram(controlProgramLord,
                                                           languageLocaleCorrelator,
                                                           interaction.getLanguageInfo());

        try
        {
            // The same object is handed to getDataInputter and later checked by
            // performActualSerializationInFromFile, so signature callbacks from the signed
            // inputter land in the flags that the validity test reads.
            NativeSignedZipStreamInputterInteraction naiveInteraction = new NativeSignedZipStreamInputterInteraction(interaction);
            DataInputter dataInputter = getDataInputter(file, naiveInteraction);

            if (performActualSerializationInFromFile(file,
                                                     dataInputter,
                                                     naiveInteraction,
                                                     controlProgram,
                                                     interaction,
                                                     languageLocaleCorrelator,
                                                     serializationContext))
            {
                // The program only takes on the file, title and serializer class after a
                // successful read; later saves rely on these.
                controlProgram.setFile(file);
                controlProgram.setTitle(file.getName());
                Class serializerClass = getClass();
                controlProgram.setLastFileSerializerClass(serializerClass);

                // Replaces the format version chosen inside serializeIn from the marker: for file
                // loads, whether the archive had encrypted entries decides the final value.
                if(dataInputter.hasEncryptedEntries())
                {
                    controlProgram.setFormatVersion(FormatVersion.WithPermissions);
                }
                else
                {
                    controlProgram.setFormatVersion(FormatVersion.WithoutPermissions);
                }
                controlProgram.setFileWhenOriginallyOpened(file);
                FileSerializationService.clearUserLockIfFileHasBeenRenamedInOS(controlProgram, applicationContext);

                // Registration with the program lord and the opened notification only happen when
                // asked, so a caller can load a program without registering it.
                if (addToControlProgramLord)
                {
                    controlProgramLord.addControlProgram(controlProgram);
                    controlProgramLord.notifyControlProgramOpened(controlProgram);
                }
            }
            else
            {
                controlProgram = null;
            }
        }
        catch (Exception e)
        {
            // Any exception, including one from getDataInputter opening the file, becomes a fatal
            // unknown-error report and a null result.
            e.printStackTrace();
            String message = interaction.getLanguageInfo().getText("An_unknown_error_occured");
            interaction.reportSerializationError(new ErrorHolder(message, e, ErrorLevel.FATAL));
            controlProgram = null;
        }

        // Reached on every path after notifySerializationStarted, with null on failure, so
        // listeners always get a complete call for each started call.
        interaction.notifySerializationComplete(controlProgram);

        return controlProgram;
    }

    /**
     * Protected hook. The default version refuses an archive whose signatures were missing or
     * mismatched and otherwise reads it as a native file.
     */
    protected boolean performActualSerializationInFromFile(File file,
                                                           DataInputter dataInputter,
                                                           NativeSignedZipStreamInputterInteraction naiveInteraction,
                                                           ControlProgram controlProgram,
                                                           NativeInSerializerInteraction interaction,
                                                           LanguageLocaleCorrelator languageLocaleCorrelator,
                                                           SerializationContext serializationContext)
    {
        if (naiveInteraction.isOverallValid())
        {
            return serializeInFromNativeFile(file,
                                             dataInputter,
                                             controlProgram,
                                             interaction,
                                             languageLocaleCorrelator,
                                             serializationContext);
        }

        {
            // The error names the whole file, not the individual entries that signatureMismatch
            // recorded.
            SignatureMismatchErrorHolder errorHolder = new SignatureMismatchErrorHolder();
            errorHolder.addInvalidEntry(file.getName());
            interaction.reportSerializationError(errorHolder);
            return false;
        }
    }

    protected boolean serializeInFromNativeFile(File file, DataInputter dataInputter,
                                                ControlProgram controlProgram,
                                                NativeInSerializerInteraction interaction,
                                                LanguageLocaleCorrelator languageLocaleCorrelator,
                                                SerializationContext serializationContext)
    {
        // Resources referenced by the program are read through a FileResourceInputter rooted at
        // the file's parent directory.
        FileResourceInputter fileResourceInputter = new FileResourceInputter(file.getParentFile());

        return serializeIn(dataInputter,
                    controlProgram,
                    interaction, fileResourceInputter, languageLocaleCorrelator, file.getName(), serializationContext);
    }

	//*********************************************************************************************
    // serializeOutToSpecificFile
    //
    // Saves the control program to a file. A backup of the existing file is made first; it is
    // deleted after a verified save and restored if the save fails.
    //*********************************************************************************************
	public boolean serializeOutToSpecificFile(File file,
                                              ControlProgram controlProgram,
                                              NativeOutFileSerializerInteraction interaction,
                                              LanguageLocaleCorrelator languageLocaleCorrelator,
                                              String lastEditedBy)
    {
        // A null program returns false before the name check, the backup or any notification.
        if(controlProgram==null)
        {
            return false; // we've make sure that we don't write out nothing!
        }

        // An illegal name stops the save before notifySerializationStarted, so no completion
        // notice is sent either.
        if (!checkFileNameValidityAndWarnUser(file, interaction))
        {
            return false;
        }

        Utility.logMessage("Starting save to file " + file.getAbsolutePath());
        interaction.notifySerializationStarted(file.getName());

        // makeBackup can return null; both the success branch and the failure branch below check
        // for that before touching the backup.
        File backupFile = FileSerializationService.makeBackup(file);

        DataOutputterEx dataOutputter = null;

        boolean isSaveSuccessful;
        try
        {
            // Opening a FileOutputStream on the target truncates any existing file, which is why
            // the backup has to be made first.
            dataOutputter = getDataOutputter(file, controlProgram);
            // Done before writing, so the last-saved-file-name element written into info.xml
            // already carries the new name.
            if (interaction.shouldUpdateCurrentControlProgram())
            {
                controlProgram.setLastSavedFileName(file.getName());
                controlProgram.setFile(file);
                controlProgram.setTitle(file.getName());
                controlProgram.setLastFileSerializerClass(getClass());
            }
            // For example "Pump.equipment" gives "Pump".
            String equipmentName = Utility.getFileNameMinusExtension(file.getName());

            // The new revision is added before writing so that the saved revision history includes
            // this save. It stays in the program even if the save then fails.
            controlProgram.addRevision(new Revision());

            // let's write out the actual file!
            isSaveSuccessful = writeOutControlProgramContents(equipmentName,
                                                              dataOutputter,
                                                              controlProgram,
                                                              interaction.getTopLevelLogicListToWriteOut(),
                                                              nativeSerializerInfo,
                                                              interaction,
                                                              languageLocaleCorrelator,
                                                              lastEditedBy);
        }
        catch (Throwable t)
        {
            // Throwable is caught so that even an Error still lets the method close the stream and
            // restore the backup.
            interaction.reportSerializationError(new ErrorHolder(t, ErrorLevel.FATAL));
            isSaveSuccessful = false;
        }

        // Closed before the check because verifyFileValidity reopens the file and needs the
        // finished archive. closeStream ignores a null outputter, which is what remains when
        // creating it failed.
        closeStream(dataOutputter);

        if (isSaveSuccessful)
        {
            // A write that reported success is still read back; a file whose signatures or
            // required entries fail the check counts as a failed save.
            isSaveSuccessful = verifyFileValidity(file, backupFile, interaction);
        }

        if (isSaveSuccessful)
        { 
            // The program is only marked unmodified, and saved listeners are only told, after the
            // file has passed the check.
            controlProgram.clearModified();
            controlProgramLord.notifyControlProgamSaved(controlProgram);
            
            if (backupFile != null)
            {
                //delete the backup file
                backupFile.delete();
            }
        }
        else
        {
            //delete the failed file
            file.delete();

            // Renaming the backup to the target name puts the last saved version back in place; if
            // there was no backup, the target is simply gone.
            if (backupFile != null)
            {
                //rename backup to correct name
                backupFile.renameTo(file);
            }
        }

        Utility.logMessage("Save complete file " + (isSaveSuccessful ? "success" : "failure") + " " + file.getAbsolutePath());
        interaction.notifySerializationComplete(controlProgram);

        return isSaveSuccessful;
    }

    /**
     * Writes the program into an in-memory zip through an UnsecureDataOutputter over a
     * ZipStreamDataOutputter and returns the bytes, or null if writing failed. lastEditedBy is
     * taken from the program itself rather than from the caller.
     */
    public byte[] serializeOut(String equipmentName,
                               ControlProgram controlProgram,
                               NativeOutSerializerInteraction interaction,
                               LanguageLocaleCorrelator languageLocaleCorrelator)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream(baos);
        ZipStreamDataOutputter zipStreamDataOutputter = new ZipStreamDataOutputter(zos);
        DataOutputterEx dataOutputterEx = new UnsecureDataOutputter(zipStreamDataOutputter);

        boolean result = serializeOut(dataOutputterEx,
                                        equipmentName,
                                        controlProgram,
                                        interaction,
                                        languageLocaleCorrelator,
                                        controlProgram.getLastEditedBy());

        // The zip stream must be closed before toByteArray so that the zip's trailing directory is
        // flushed into the byte buffer.
        closeStream(zos);
        closeStream(dataOutputterEx);
        closeStream(baos);

        if(!result)
            return null;

        return baos.toByteArray();
    }

    /**
     * Writes into an outputter that the caller supplies, owns and closes. There is no backup,
     * check, new revision or started notification here, but completion is always notified, with
     * the program, even on failure.
     */
    public boolean serializeOut(DataOutputterEx dataOutputter,
                                String equipmentName,
                                ControlProgram controlProgram,
                                NativeOutSerializerInteraction interaction,
                                LanguageLocaleCorrelator languageLocaleCorrelator,
                                String lastEditedBy)
    {
        boolean result = false;

        try
        {
            result = writeOutControlProgramContents(equipmentName,
                                              dataOutputter,
                                              controlProgram,
                                              interaction.getTopLevelLogicListToWriteOut(),
                                              nativeSerializerInfo,
                                              interaction,
                                              languageLocaleCorrelator,
                                              lastEditedBy);
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            interaction.reportSerializationError(new ErrorHolder(t, ErrorLevel.FATAL));
        }

        interaction.notifySerializationComplete(controlProgram);

        return result;
    }

    /**
     * Loads a program from zip bytes. On success the program is registered if asked, titled with
     * the given name, and marked unmodified, so the load itself does not count as an edit.
     */
    public ControlProgram serializeInFromBuffer(byte[] equipmentData,
                                                String equipmentName,
                                                boolean addToControlProgramLord,
                                                NativeInSerializerInteraction interaction,
                                                LanguageLocaleCorrelator languageLocaleCorrelator,
                                                SerializationContext serializationContext)
    {
        // Null data returns null before any notification.
        if(equipmentData==null)
            return null;

        ControlProgram controlProgram = new ControlProgram(controlProgramLord,
                                                           languageLocaleCorrelator,
                                                           interaction.getLanguageInfo());

        interaction.notifySerializationStarted(equipmentName);

        try
        {
            boolean result = serializeInFromBuffer(equipmentData,
                                                   equipmentName,
                                                   controlProgram,
                                                   interaction,
                                                   languageLocaleCorrelator,
                                                   serializationContext);

            if(result)
            {
                if (addToControlProgramLord)
                {
                    controlProgramLord.addControlProgram(controlProgram);
                    controlProgramLord.notifyControlProgramOpened(controlProgram);
                }
    
                controlProgram.setTitle(equipmentName);
                // Clears modification flags that reading itself can set, for example through wire
                // optimization or setModifiedFromVersion; the file path does not clear them.
                controlProgram.clearModified();

                interaction.notifySerializationComplete(controlProgram);
    
                return controlProgram;
            }

        }
        catch (Exception e)
        {
            String message = interaction.getLanguageInfo().getText("An_unknown_error_occured");
            interaction.reportSerializationError(new ErrorHolder(message, e, ErrorLevel.FATAL));
        }

        // On failure completion is reported with the partly filled program object rather than null
        // as in the file path, and the method still returns null.
        interaction.notifySerializationComplete(controlProgram);

        return null;
    }

    protected boolean serializeInFromBuffer(byte[] equipmentData,
                                            String equipmentName,
                                            ControlProgram controlProgram,
                                            NativeInSerializerInteraction interaction,
                                            LanguageLocaleCorrelator languageLocaleCorrelator,
                                            SerializationContext serializationContext)
    {
        // No signature checking happens here: a plain ZipStreamDataInputter reads the bytes, and
        // resources come from a BufferResourceInputter.
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(equipmentData);
        InputStream inputStream = new BufferedInputStream(byteArrayInputStream);
        ZipInputStream zipInputStream = new ZipInputStream(inputStream);
        DataInputter dataInputter = new ZipStreamDataInputter(zipInputStream);
        BufferResourceInputter bufferResourceInputter = new BufferResourceInputter();

        boolean result = serializeIn(dataInputter,
                    controlProgram,
                    interaction,
                    bufferResourceInputter, languageLocaleCorrelator, equipmentName, serializationContext);

        // Closing the zip stream also closes the streams it wraps, so the two later calls repeat
        // that close.
        closeStream(zipInputStream);
        closeStream(inputStream);
        closeStream(byteArrayInputStream);
        return result;
    }

    /**
     * Same flow as serializeInFromBuffer, but the caller supplies the inputter and keeps ownership
     * of it; it is not closed here.
     */
    public ControlProgram serializeInFromDataInputter(DataInputter dataInputter,
                                                      String equipmentName,
                                                      boolean addToControlProgramLord,
                                                      NativeInSerializerInteraction interaction,
                                                      LanguageLocaleCorrelator languageLocaleCorrelator,
                                                      SerializationContext serializationContext)
    {
        ControlProgram controlProgram = new ControlProgram(controlProgramLord,
                                                           languageLocaleCorrelator,
                                                           interaction.getLanguageInfo());

        interaction.notifySerializationStarted(equipmentName);

        try
        {
            BufferResourceInputter bufferResourceInputter = new BufferResourceInputter();

            boolean result = serializeIn(dataInputter,
                                            controlProgram,
                                            interaction,
                                            bufferResourceInputter,
                                            languageLocaleCorrelator,
                                            equipmentName,
                                            serializationContext);

            if(result)
            {
                if (addToControlProgramLord)
                {
                    controlProgramLord.addControlProgram(controlProgram);
                    controlProgramLord.notifyControlProgramOpened(controlProgram);
                }
    
                controlProgram.setTitle(equipmentName);
                controlProgram.clearModified();

                interaction.notifySerializationComplete(controlProgram);
    
                return controlProgram;
            }

        }
        catch (Exception e)
        {
            String message = interaction.getLanguageInfo().getText("An_unknown_error_occured");
            interaction.reportSerializationError(new ErrorHolder(message, e, ErrorLevel.FATAL));
        }

        interaction.notifySerializationComplete(controlProgram);

        return null;
    }

    public boolean serializesToZipBuffer()
    {
        return true;
    }

    public boolean canSerializeOutToBuffer()
    {
        return true;
    }

    /**
     * Reads the control program from the data inputter.
     */
    private boolean serializeIn(DataInputter dataInputter,
                                ControlProgram controlProgram,
                                NativeInSerializerInteraction interaction,
                                ResourceInputter resourceInputter,
                                LanguageLocaleCorrelator languageLocaleCorrelator,
                                String equipmentFileName,
                                SerializationContext serializationContext)
    {
        // Stays false until the program body has been read, so every early exit and the catch
        // below report failure unless reading had already succeeded.
        boolean result = false;

        try
        {            
            Statistics statistics = new Statistics();
            // The returned inputter may be an upgraded replacement, so it must replace the
            // parameter. Null means the version check or info.xml failed, and that failure has
            // already been reported.
            dataInputter = readInGeneralInfo(dataInputter, statistics, controlProgram, interaction, equipmentFileName);

            if(dataInputter==null)
            {
                return false;
            }

            // readInMarker reports its own refusals; a null marker stops the load before
            // source.xml is parsed.
            Marker marker = readInMarker(dataInputter, interaction, serializationContext, controlProgram);

            if (marker == null)
            {
                return false;
            }

            // The all-access tool does not set editability from the marker
            if(!serializationContext.equals(SerializationContext.AllAccessTool))
            {
                // Outside the all-access tool, editability follows whether the marker grants edit
                // permission by key.
                controlProgram.setEditableByKey(Manager.isPermittedByKey(PermissionsType.PermitEdit, marker));
            }
            controlProgram.setMarker(marker);

            // An auto-generated marker means the file was saved without permissions
            if(marker.isAutoGenerated())
            {
                // Replaces the format version read from info.xml; a file load replaces it again in
                // serializeInSpecificFile.
                controlProgram.setFormatVersion(FormatVersion.WithoutPermissions);
            }
            else
            {
                controlProgram.setFormatVersion(FormatVersion.WithPermissions);
            }

            // A null root element (source.xml missing or unparsable, already reported) leaves
            // result false but still falls through to canOpenThisFile.
            Element rootElement = getSourceRootElement(dataInputter, interaction);
            if(rootElement!=null)
            {
                // Resources are read into the program's resource director before the body. Figures
                // are later read through an ImageResourceInputter built over that same director.
                resourceDirectorReaderWriter.read(dataInputter, rootElement, controlProgram.getResourceDirector(), interaction);
                result = readInControlProgram(rootElement, controlProgram, interaction, resourceInputter, languageLocaleCorrelator);
            }
            
            // The application context has the last word even after a successful read; a refusal is
            // reported and turns the result into false.
            if(canOpenThisFile(controlProgram, interaction, serializationContext))
            {
                return result;
            }

            return false;
        }
        catch (Exception e)
        {
            // An exception is reported as fatal, and the result is returned as it stood at that
            // point.
            interaction.reportSerializationError(new ErrorHolder(e, ErrorLevel.FATAL));
            return result;
        }
    }

    /**
     * Delegates the decision to the application context; a non-null ErrorHolder is both the
     * refusal and the message that gets reported.
     */
    protected boolean canOpenThisFile(ControlProgram controlProgram, 
                                      SerializeErrorInteraction interaction, 
                                      SerializationContext serializationContext)
    {
        ErrorHolder error = applicationContext.canOpenThisFile(controlProgram, serializationContext);
        
        if(error != null)
        {
            interaction.reportSerializationError(error);
            return false;
        }

        return true;
    }

    // Parses XML without resolving external entities
    private static SAXBuilder createSafeBuilder()
    {
        SAXBuilder builder = new SAXBuilder();
        // Both general and parameter external entities are switched off, so external entity
        // references in an archive entry are not resolved. Every XML parse in this class uses a
        // builder made here.
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        return builder;
    }

    /**
     * Runs the version check and any upgrade first, then reads info.xml from the possibly upgraded
     * inputter into the statistics and the program's settings. It returns the inputter that later
     * steps must use, or null after a reported failure.
     */
    private DataInputter readInGeneralInfo(DataInputter dataInputter,
                                                    Statistics statistics,
                                                    ControlProgram controlProgram,
                                                    NativeInSerializerInteraction interaction,
                                                    String equipmentFileName)
    {
        UpgradeInfo upgradeInfo = checkVersionAndPerformNecessaryUpgrades(dataInputter, controlProgram, interaction, equipmentFileName);

        if (!upgradeInfo.isCompatible)
        {
            return null;
        }
        // Null here means that no upgrade ran, so the original inputter is kept.
        if (upgradeInfo.upgradedDataInputter != null)
        {
            dataInputter = upgradeInfo.upgradedDataInputter;
        }

        SAXBuilder builder = createSafeBuilder();
        try
        {
            // Only the configured path is tried here, while readInVersionInfo also falls back to
            // an info.xml at the root of the archive.
            EntryInputStreamInfo entryInputStreamInfo = dataInputter.getInputStream(nativeSerializerInfo.getInfoXMLEntryPath());
            if (entryInputStreamInfo==null)
            {
                interaction.reportSerializationError(new ErrorHolder(interaction.getLanguageInfo().getText("Not_a_valid_file"),
                        interaction.getLanguageInfo().getText("Cannot-determine-file-version"),
                        ErrorLevel.FATAL));

                return null;
            }

            Document doc = builder.build(entryInputStreamInfo.inputStream);

            Element rootElement = doc.getRootElement();

            Element statisticsElement = rootElement.getChild("statistics");
            // Each count keeps its current value when its attribute is absent, because the current
            // value is passed as the default.
            statistics.numberOfMicroblocks = JDomUtility.getAttributeAsInt(statisticsElement, "number-of-microblocks", statistics.numberOfMicroblocks);
            statistics.numberOfWires = JDomUtility.getAttributeAsInt(statisticsElement, "number-of-wires", statistics.numberOfWires);
            statistics.numberOfLabels = JDomUtility.getAttributeAsInt(statisticsElement, "number-of-labels", statistics.numberOfLabels);
            statistics.numberOfFigures = JDomUtility.getAttributeAsInt(statisticsElement, "number-of-figures", statistics.numberOfFigures);
            
            Element descriptionElement = rootElement.getChild("description");
            if (descriptionElement != null)
            {
                controlProgram.setDescription(descriptionElement.getAttributeValue("value"));
            }

            // The locked state is only set when the value is true, but wasLockedWhenOpened records
            // the value either way.
            Element isLockedFromUserElement = rootElement.getChild("is-locked-from-user");
            if (isLockedFromUserElement != null)
            {
                boolean isLockedFromUser = JDomUtility.getAttributeAsBoolean(isLockedFromUserElement, "value", false);
                if (isLockedFromUser)
                {
                    controlProgram.setLockedFromUser(ControlProgram.LockedState.locked);
                }
                controlProgram.setWasLockedWhenOpened(isLockedFromUser);
            }
            
            // The override flag and its signature are read together; the writer only emits this
            // element when a signature exists.
            Element areZNRulesOverriddenElement = rootElement.getChild("are-zn-rules-overridden");
            if (areZNRulesOverriddenElement != null)
            {
                boolean znRulesOverridden = JDomUtility.getAttributeAsBoolean(areZNRulesOverriddenElement, "value", false);
                String znSignature = areZNRulesOverriddenElement.getAttributeValue("zn-lock-signature");
                controlProgram.setZNRulesOverriden(znRulesOverridden, znSignature);
            }
            
            Element createdByElement = rootElement.getChild("created-by");
            if (createdByElement != null)
            {
                controlProgram.setCreatedBy(createdByElement.getAttributeValue("value"));
            }
            Element lastEditedByElement = rootElement.getChild("last-edited-by");
            if (lastEditedByElement != null)
            {
                controlProgram.setLastEditedBy(lastEditedByElement.getAttributeValue("value"));
            }

            Element revisionHistoryElement = rootElement.getChild("revision-history");
            // Called even when the element is absent, in which case the revision serializer
            // receives null.
            controlProgram.setRevisionHistory(revisionSerializer.deserializeRevisionHistory(revisionHistoryElement));

            Element lastSavedFileNameElement = rootElement.getChild("last-saved-file-name");
            if (lastSavedFileNameElement != null)
            {
                controlProgram.setLastSavedFileName(lastSavedFileNameElement.getAttributeValue("value"));
            }

            // The image itself sits in a separate icon/ entry; if that entry is missing or
            // unreadable, no alternate icon is set and the element is ignored.
            Element alternateIconElement = rootElement.getChild("alternate-icon");
            if (alternateIconElement != null)
            {
                String imageName = alternateIconElement.getAttributeValue("file-name");
                String displayName = alternateIconElement.getAttributeValue("display-name");
                BufferedImage alternateIconImage = readInAlternateIconImage(dataInputter, imageName, interaction);

                if (alternateIconImage != null)
                {
                    EquipmentIconUtility.EquipmentIcon alternateEquipmentIcon
                            = new EquipmentIconUtility.EquipmentIcon(alternateIconImage, imageName, displayName);
                    controlProgram.setAlternateEquipmentIcon(alternateEquipmentIcon);
                }
            }

            Element isGenericElement = rootElement.getChild("is-generic");
            if(isGenericElement != null)
            {
                String value = isGenericElement.getAttributeValue("value");
                // Boolean.parseBoolean gives false for a missing or unrecognized value.
                controlProgram.setGeneric(Boolean.parseBoolean(value));
            }

            Element useUnitaryNaming = rootElement.getChild("use_unitary_naming");
            if (useUnitaryNaming != null)
            {
                String value = useUnitaryNaming.getAttributeValue("value");
                controlProgram.setUseUnitaryNaming(Boolean.parseBoolean(value));
            }

            // Without a format version element the file defaults to the format without permissions
            FormatVersion formatVersion = FormatVersion.WithoutPermissions;
            // The element name must match the writer's exactly, spelling included, or the format
            // version stays at the default.
            Element fileFormatVersionElement = rootElement.getChild("serialier-format-version");
            if(fileFormatVersionElement != null)
            {
                String formatKey = fileFormatVersionElement.getAttributeValue("value");
                formatVersion = FormatVersion.getFromKey(formatKey, formatVersion);
            }
            // A provisional value: serializeIn replaces it from the marker, and a file load
            // replaces it again from whether the entries were encrypted.
            controlProgram.setFormatVersion(formatVersion);

            // set the project classification if it was in the file
            // otherwise we don't have to do anything
            Element equipmentClassificationElement = rootElement.getChild("equipment_classification");
            if(equipmentClassificationElement != null)
            {
                controlProgram.setEquipmentClassification(EquipmentClassification.getEquipmentClassificationFromValue(equipmentClassificationElement.getAttributeValue("value")));
            }
        }
        catch (Throwable t)
        {
            // Any failure while parsing info.xml, including a malformed document, is reported as
            // an invalid file whose version cannot be determined.
            interaction.reportSerializationError(new ErrorHolder(interaction.getLanguageInfo().getText("Not_a_valid_file"), 
                    interaction.getLanguageInfo().getText("Cannot-determine-file-version"), t, ErrorLevel.FATAL));
            return null;
        }
        
        return dataInputter;
    }

    /**
     * Pairs the program's VersionInfo, filled in place, with the minimum application version
     * recorded for the microblocks, which is read without any checking.
     */
    private class VersionInfoEx
    {
        VersionInfo versionInfo;
        float minimumLogicBuilderVersionRequiredByMicroblocks;

        public VersionInfoEx(VersionInfo versionInfo, float minimumLogicBuilderVersionRequiredByMicroblocks)
        {
            this.versionInfo = versionInfo;
            this.minimumLogicBuilderVersionRequiredByMicroblocks = minimumLogicBuilderVersionRequiredByMicroblocks;
        }
    }

    /**
     * Parses the version directory and the minimum version from info.xml into the program's
     * VersionInfo. It returns null after reporting when the entry is missing or unparsable, or
     * when the version data is invalid.
     */
    private VersionInfoEx readInVersionInfo(DataInputter dataInputter,
                                                    ControlProgram controlProgram,
                                                    NativeInSerializerInteraction interaction)
    {
        SAXBuilder builder = createSafeBuilder();
        try
        {
            EntryInputStreamInfo entryInputStreamInfo = dataInputter.getInputStream(nativeSerializerInfo.getInfoXMLEntryPath());
            // fall back to info.xml at the root of the archive
            if (entryInputStreamInfo==null)
            {
                // Fallback for archives that keep info.xml at the root rather than at the
                // configured path.
                entryInputStreamInfo = dataInputter.getInputStream("info.xml");
                if(entryInputStreamInfo == null)
                {

                    interaction.reportSerializationError(new ErrorHolder(interaction.getLanguageInfo().getText("Not_a_valid_file"),
                            interaction.getLanguageInfo().getText("Cannot-determine-file-version"),
                            ErrorLevel.FATAL));

                    return null;
                }
            }

            Document doc = builder.build(entryInputStreamInfo.inputStream);

            Element rootElement = doc.getRootElement();

            VersionInfo versionInfo = controlProgram.getVersionInfo();
            //sets the version infromation in the controlProgram version info object
            if (!readInVersionInformation(rootElement, versionInfo, interaction))
            {
                return null;
            }

            Element minimumLogicBuilderVersionElement = rootElement.getChild("minimum-logic-builder-version");
            //Only get the attribute value, dont do any checking so that if it fails somewhere below we can still continue to the next upgrade/file version
            float minimumLogicBuilderVersionRequiredByMicroblocks = JDomUtility.getAttributeAsFloat(minimumLogicBuilderVersionElement, "value", -99999.0f);
            // A missing element gives -99999.0, which always passes the later test against 6.1.
            return new VersionInfoEx(versionInfo, minimumLogicBuilderVersionRequiredByMicroblocks);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            String message = interaction.getLanguageInfo().getText("An_unknown_error_occured");
            interaction.reportSerializationError(new ErrorHolder(message, e, ErrorLevel.FATAL));
            return null;
        }
    }

    /**
     * Result of the version check: compatible unless a check fails, with a replacement inputter
     * only when an upgrade ran.
     */
    private class UpgradeInfo
    {
        boolean isCompatible = true;
        DataInputter upgradedDataInputter = null;
    }
    
    /**
     * Reads the version, and if it cannot be read or differs from the current version for this
     * program, asks the UpgradeService to upgrade and reads the version again. Afterwards only 6.0
     * and 7.0 files pass, and only when they are not prerelease and their microblocks need no more
     * than 6.1.
     */
    private UpgradeInfo checkVersionAndPerformNecessaryUpgrades(DataInputter dataInputter,
                                                    ControlProgram controlProgram,
                                                    NativeInSerializerInteraction interaction,
                                                    String equipmentFileName)
    {
        VersionInfoEx versionInfoEx = readInVersionInfo(dataInputter, controlProgram, interaction);
        final UpgradeInfo upgradeInfo = new UpgradeInfo();

        // Only an exact match skips the upgrade. For example, a file recording 5.0 goes through it
        // when the current version is 6.0, and so does a 6.0 file when the current version is 7.0.
        if ((versionInfoEx == null) || (versionInfoEx.versionInfo.getFileFormatVersion() != getCurrentFileVersion(controlProgram)))
        {
            UpgradeService upgradeService = serviceDirector.getService(UpgradeService.class);
            // The upgrade target is always 7.0, whatever getCurrentFileVersion returns; the
            // anonymous interaction reports upgrade errors as fatal.
            upgradeInfo.upgradedDataInputter = upgradeService.upgrade(dataInputter, 
                    7.0f, 
                    new UpgradeService.UpgradeInteration()
            {
                @Override
                public void reportError(String error)
                {
                    interaction.reportSerializationError(new ErrorHolder(error, ErrorLevel.FATAL));
                }
            }, equipmentFileName);
            
            // A null result means the upgrade produced no inputter, and the file is rejected.
            if (upgradeInfo.upgradedDataInputter == null)
            {
                String details = "This file is not compatible with this version of LogicBuilder.";

                interaction.reportSerializationError(new ErrorHolder(interaction.getLanguageInfo().getText("Invalid_version"),
                        details, ErrorLevel.FATAL));

                upgradeInfo.isCompatible = false;
                return upgradeInfo;
            }

            // Reassigning the local only affects the reread below; callers pick up the new
            // inputter from upgradeInfo.
            dataInputter = upgradeInfo.upgradedDataInputter;

            // read the version information again from the upgraded data
            versionInfoEx = readInVersionInfo(dataInputter, controlProgram, interaction);
        }

        // A null versionInfoEx after the reread falls to the else branch and is rejected.
        if(versionInfoEx != null && isCurrentVersion(versionInfoEx.versionInfo.getFileFormatVersion()))
        {
            if(versionInfoEx.versionInfo.isPrereleaseVersion())
            {
                String details = "This file was made with a pre-released version of LogicBuilder and is not supported in released versions of LogicBuilder. We apologize for any inconvenience.";
               
                interaction.reportSerializationError(new ErrorHolder(interaction.getLanguageInfo().getText("Invalid_version"),
                                                 details, ErrorLevel.FATAL));

                upgradeInfo.isCompatible = false;
            }
            else if(versionInfoEx.minimumLogicBuilderVersionRequiredByMicroblocks > 6.1f)
            {
                interaction.reportSerializationError(new ErrorHolder("Unsupported Microblock Version",
                        "This file uses microblocks that require a newer version of LogicBuilder.",
                        ErrorLevel.FATAL));
                upgradeInfo.isCompatible = false;
            }
        }
        else
        {
            String details = "This file is not compatible with this version of LogicBuilder";

            interaction.reportSerializationError(new ErrorHolder(interaction.getLanguageInfo().getText("Invalid_version"),
                                             details, ErrorLevel.FATAL));

            upgradeInfo.isCompatible = false;
        }
        
        return upgradeInfo;
    }
    
    public boolean canSerializeOut(ControlProgram controlProgramToSerialize)
    {
        // Every program is accepted for writing by this format.
        return true;
    }

    /**
     * Rebuilds the program from the source root in an order where each step only refers to things
     * already read. The order is the information directory and value sets, then defaults and
     * multiblock definitions, then the logic block, then wire optimization, graphic and general
     * properties, the three orders, custom choices and applied fixers.
     */
    private boolean readInControlProgram(Element rootElement,
                                         ControlProgram controlProgram,
                                         NativeInSerializerInteraction interaction,
                                         ResourceInputter resourceInputter,
                                         LanguageLocaleCorrelator languageLocaleCorrelator)
    {
        if (rootElement == null)
        {
            return false;
        }

        // Any other root name is reported as an invalid file, and nothing is read.
        if (!rootElement.getName().equals("SOURCE"))
        {
            interaction.reportSerializationError(new ErrorHolder(interaction.getLanguageInfo().getText("Not_a_valid_file"), interaction.getLanguageInfo().getText("missing_correct_root"), ErrorLevel.FATAL));
            return false;
        }
        else
        {
            readInControlProgramInformation(rootElement, controlProgram);

            // Read before any microblock, because every microblock read is handed the program's
            // value set lord.
            readInValueSets(rootElement, controlProgram, interaction);

            // Filled by the defaults reader and then handed to every microblock read.
            HashMap<String, Element> defaultsHashMap = new HashMap<String, Element>();
            readInAllMicroblockDefinitions(rootElement, defaultsHashMap, interaction);

            // The definitions are created first and their elements kept aside;
            // readMultiblockLogicBlock consumes an element when the first instance of its
            // definition is read.
            HashMap<MultiblockDefinition, Element> remainingMultiblockDefinitions = readInAllMultiblockDefinitions(rootElement, controlProgram);

            // Tracks the chain of multiblocks being read, starting at the program's top logic
            // block; readMultiblockLogicBlock pushes onto it and pops from it.
            MultiblockHeritageStack heritage = new MultiblockHeritageStack(controlProgram.getLogicBlock());

            // Collects wires per logic list during reading, so they can be optimized once every
            // endpoint exists.
            WireReaderWriter.WireOptimizeTracker wireOptimizerTracker = new WireReaderWriter.WireOptimizeTracker();
            
            // Handed to every microblock read at every level, and later used by readInMenuOrder to
            // resolve ids.
            HashMap<Long, Microblock> idToMicroblockMap = new HashMap<Long, Microblock>();

            readInLogicBlock(rootElement,
                             controlProgram.getLogicBlock(),
                             controlProgram,
                             defaultsHashMap,
                             interaction,
                             resourceInputter,
                             heritage,
                             remainingMultiblockDefinitions,
                             languageLocaleCorrelator,
                             controlProgram.getGraphicInfo(),
                             wireOptimizerTracker,
                             idToMicroblockMap);

            // Runs only after all microblocks and wires are read; it may mark the program
            // modified.
            optimizeWires(controlProgram, wireOptimizerTracker);

            // Graphic properties find their microblocks by multiblock path and reference name, so
            // the logic block must already be complete.
            readInGraphicProperties(rootElement, controlProgram, interaction);

            readInOutGeneralProperties(rootElement, controlProgram);

            readInEditOrder(rootElement, controlProgram.getLogicBlock());

            readInMenuOrder(rootElement, controlProgram, idToMicroblockMap);

            // The edit and execution orders resolve ids through the top logic block's lookup,
            // while the menu order uses the id map collected during reading.
            readInExecutionOrder(rootElement, controlProgram, controlProgram.getLogicBlock());

            readCustomChoices(rootElement, interaction);

            // The applied fixer list is restored before the fix runner goes over the program.
            readInAppliedFixers(rootElement, controlProgram);

            FixRunner fixRunner = FixRunner.create();
            fixRunner.fix(controlProgram);

            // May flag the program modified when the last saved format version differs from the
            // file format version.
            setModifiedFromVersion(controlProgram);
        }

        return true;
    }

    /**
     * Replaces all of the program's value sets with those listed in the value-sets directory. If
     * more than one is listed while the feature is unsupported, a fatal error is reported, the
     * program is left with none, and reading goes on.
     */
    private void readInValueSets(Element rootElement, ControlProgram controlProgram, SerializeErrorInteraction errorInteraction)
    {
        controlProgram.getValueSetLord().removeAllValueSets();

        Element valueSetDirectoryElement = JDomUtility.getChild(rootElement, "DIR", "reference-name", "value-sets");

        List children = valueSetDirectoryElement.getChildren("value-set");

        if(children.size() > 1 && !Feature.ValueSets.isSupported())
        {
            errorInteraction.reportSerializationError(new ErrorHolder(errorInteraction.getLanguageInfo().getText("Unsupported_Control_Program"),
                                                                      errorInteraction.getLanguageInfo().getText("multiple_program_defaults_not_supported"),
                                                                      ErrorLevel.FATAL,
                                                                      ErrorType.ValueSetsNotSupported));
            return;
        }

        for(Object child : children)
        {
            Element valueSetElement = (Element) child;

            // The value attribute holds the value set's name, as written by
            // writeOutValueSetInformation.
            String id = valueSetElement.getAttributeValue("value");
            String description = valueSetElement.getAttributeValue("description");
            boolean isDefault = JDomUtility.getAttributeAsBoolean(valueSetElement, "is-default", false);

            String localeID = valueSetElement.getAttributeValue("locale");
            // The locale text written by Locale.toString, such as en_US, is turned back into a
            // Locale here.
            Locale locale = LanguageManager.createLocaleFromString(localeID);

            boolean isMetric = JDomUtility.getAttributeAsBoolean(valueSetElement, "metric", false);
            
            ValueSetIdentifier valueSetIdentifier = controlProgram.getValueSetLord().createValueSet(id, 
                    isDefault,
                    XeikonSerializer.dummyDisplayedFieldEditorInfo,
                    locale, 
                    isMetric);
            
            valueSetIdentifier.setDescription(description);
        }
    }

    /**
     * Hands each child directory of the defaults directory to the defaults reader; a file without
     * a defaults directory leaves the map empty.
     */
    private void readInAllMicroblockDefinitions(Element parentElement,
                                                HashMap<String, Element> defaultsHashMap,
                                                NativeInSerializerInteraction interaction)
    {
        Element defaultsDirectory = JDomUtility.getChild(parentElement, "DIR", "reference-name", "defaults");

        if (defaultsDirectory == null)
        {
            return;
        }

        for (Object child : defaultsDirectory.getChildren("DIR"))
        {
            Element defaultsElement = (Element) child;
            microblockDefaultsReaderWriter.read(defaultsElement, defaultsHashMap, interaction);
        }
    }

    /**
     * Creates a definition for every multiblock definition element and maps it to its element.
     * Does not add anything to the logic list.
     */
    private HashMap<MultiblockDefinition, Element> readInAllMultiblockDefinitions(Element parentElement,
                                                                                  ControlProgram controlProgram)
    {
        HashMap<MultiblockDefinition, Element> hashMap = new HashMap<MultiblockDefinition, Element>();

        Element multiblockDirectory = JDomUtility.getChild(parentElement, "DIR", "reference-name", "multiblocks");

        if (multiblockDirectory == null)
        {
            return hashMap;
        }
        List multiblockElements = multiblockDirectory.getChildren("multiblock-definition");
        if (!multiblockElements.isEmpty())
        {
            readInMultiblocks(multiblockElements, false, hashMap, controlProgram);
        }
        List secureMultiblockElements = multiblockDirectory.getChildren("secure-multiblock-definition");
        if (!secureMultiblockElements.isEmpty())
        {
            readInMultiblocks(secureMultiblockElements, true, hashMap, controlProgram);
        }

        return hashMap;
    }

    /**
     * Creates one definition per element through the program's librarian and records its minimum
     * version. A missing minimum version attribute makes parseFloat throw, which ends the whole
     * read through the catch in serializeIn.
     */
    private void readInMultiblocks(List multiblockElements, boolean isSecure, HashMap<MultiblockDefinition, Element> hashMap, ControlProgram controlProgram)
    {
        for (Object multiblockElement : multiblockElements)
        {
            Element multiblockDefinitionElement = (Element) multiblockElement;

            String referenceName = multiblockDefinitionElement.getAttributeValue("reference-name");
            String minimumVersion = multiblockDefinitionElement.getAttributeValue("minimum-logic-builder-version");
            MultiblockDefinition multiblockDefinition = controlProgram.getLibrarian().instantiateNewMultiblockDefinition(referenceName);
            multiblockDefinition.setMinimumVersion(Float.parseFloat(minimumVersion));
            
            hashMap.put(multiblockDefinition, multiblockDefinitionElement);
        }
    }

    /**
     * Reads one level of structure, either the program's top level or the logic-block element of a
     * multiblock definition. Microblocks come first, with multiblocks recursed into at once, then
     * meta microblocks, which attach to microblocks by name, then wires, labels and figures.
     */
    private void readInLogicBlock(Element rootElement,
                                  LogicBlock logicBlock,
                                  ControlProgram controlProgram,
                                  HashMap<String, Element> defaultsHashMap,
                                  NativeInSerializerInteraction interaction,
                                  ResourceInputter resourceInputter,
                                  MultiblockHeritageStack heritage,
                                  HashMap<MultiblockDefinition, Element> remainingMultiblockDefinitions,
                                  LanguageLocaleCorrelator languageLocaleCorrelator,
                                  GraphicPropertyService.GraphicInfo graphicInfo,
                                  WireReaderWriter.WireOptimizeTracker wireOptimizerTracker,
                                  HashMap<Long, Microblock> idToMicroblockMap)
    {
        readInMicroblocks(logicBlock,
                          rootElement,
                          controlProgram,
                          controlProgram.getValueSetLord(),
                          defaultsHashMap,
                          interaction,
                          heritage,
                          remainingMultiblockDefinitions,
                          resourceInputter,
                          controlProgram.getResourceDirector(),
                          languageLocaleCorrelator,
                          graphicInfo,
                          wireOptimizerTracker,
                          controlProgram,
                          idToMicroblockMap);

        readInMetaMicroblocks(logicBlock,
                              rootElement,
                              controlProgram,
                              controlProgram.getValueSetLord(),
                              defaultsHashMap,
                              interaction,
                              heritage,
                              controlProgram.getResourceDirector(),
                              languageLocaleCorrelator,
                              graphicInfo,
                              controlProgram,
                              idToMicroblockMap);

        readInWires(logicBlock,
                    rootElement,
                    controlProgram.getLibrarian(),
                    XeikonSerializer.dummyDisplayedFieldEditorInfo,
                    controlProgram.getValueSetLord(),
                    interaction,
                    resourceInputter,
                    heritage,
                    controlProgram.getResourceDirector(),
                    languageLocaleCorrelator,
                    graphicInfo,
                    wireOptimizerTracker,
                    controlProgram);

        // Labels use the resource inputter passed in, while figures read their images from the
        // program's resource director.
        readInObjects(labelReaderWriter, logicBlock, rootElement, controlProgram.getLibrarian(), XeikonSerializer.dummyDisplayedFieldEditorInfo, "labels", "label", controlProgram.getValueSetLord(), interaction, resourceInputter, heritage, controlProgram.getResourceDirector(),
                languageLocaleCorrelator, graphicInfo, controlProgram);
        readInObjects(figureReaderWriter, logicBlock, rootElement, controlProgram.getLibrarian(), XeikonSerializer.dummyDisplayedFieldEditorInfo, "figures", "figure", controlProgram.getValueSetLord(), interaction, new ImageResourceInputter(controlProgram.getResourceDirector()),
                heritage, controlProgram.getResourceDirector(), languageLocaleCorrelator, graphicInfo, controlProgram);
    }

    private void readInMicroblocks(LogicBlock parentLogicBlock,
                                   Element parentElement,
                                   ControlProgram controlProgram,
                                   ValueSetIdentifierLord valueSetIdentifierLord,
                                   HashMap<String, Element> defaultsHashMap,
                                   NativeInSerializerInteraction interaction,
                                   MultiblockHeritageStack heritage,
                                   HashMap<MultiblockDefinition, Element> remainingMultiblockDefinitions,
                                   ResourceInputter resourceInputter,
                                   ResourceDirector resourceDirector,
                                   LanguageLocaleCorrelator languageLocaleCorrelator,
                                   GraphicPropertyService.GraphicInfo graphicInfo,
                                   WireReaderWriter.WireOptimizeTracker wireOptimizeTracker,
                                   RnetMenuOrderContainer rnetMenuOrderContainer,
                                   HashMap<Long, Microblock> idToMicroblockMap)
    {
        Element directoryElement = JDomUtility.getChild(parentElement, "DIR", "reference-name", "microblocks");
        if (directoryElement == null)
        {
            return;
        }

        // A multiblock has its inner logic block read at once, so nesting is handled depth first
        // before the next sibling element.
        for (Object child : directoryElement.getChildren("microblock"))
        {
            Element microblockElement = (Element) child;
            Microblock microblock = microblockReaderWriter.read(microblockElement, addService, controlProgram.getLibrarian(), parentLogicBlock, XeikonSerializer.dummyDisplayedFieldEditorInfo,
                    valueSetIdentifierLord, defaultsHashMap, interaction, heritage, resourceDirector, languageLocaleCorrelator, graphicInfo, rnetMenuOrderContainer, idToMicroblockMap, controlProgram);
            // A null result from the reader is skipped.
            if ((microblock != null) && microblock.isMultiblock())
            {
                readMultiblockLogicBlock((Multiblock)microblock,
                                         parentLogicBlock,
                                         controlProgram,
                                         resourceInputter,
                                         valueSetIdentifierLord,
                                         defaultsHashMap,
                                         interaction,
                                         heritage,
                                         remainingMultiblockDefinitions,
                                         languageLocaleCorrelator,
                                         graphicInfo,
                                         wireOptimizeTracker,
                                         idToMicroblockMap);
            }
        }
    }

    /**
     * Meta microblock elements carry the parent attribute written by writeOutMetaMicroblocks; a
     * blank or absent parent marks a program-level one.
     */
    private void readInMetaMicroblocks(LogicBlock parentLogicBlock,
                                   Element parentElement,
                                   ControlProgram controlProgram,
                                   ValueSetIdentifierLord valueSetIdentifierLord,
                                   HashMap<String, Element> defaultsHashMap,
                                   NativeInSerializerInteraction interaction,
                                   MultiblockHeritageStack heritage,
                                   ResourceDirector resourceDirector,
                                   LanguageLocaleCorrelator languageLocaleCorrelator,
                                   GraphicPropertyService.GraphicInfo graphicInfo,
                                   RnetMenuOrderContainer rnetMenuOrderContainer,
                                   HashMap<Long, Microblock> idToMicroblockMap)
    {
        Element directoryElement = JDomUtility.getChild(parentElement, "DIR", "reference-name", "meta-microblocks");
        if (directoryElement == null)
        {
            return;
        }

        ControlProgramMetaMicroblocks programMetaMicroblocks = controlProgram.getLogicBlock().getProgramMetaMicroblocks();
        for (Object child : directoryElement.getChildren("microblock"))
        {
            Element microblockElement = (Element) child;

            String parent = microblockElement.getAttributeValue(NativeFormatConstants.PARENT);

            Microblock microblock = microblockReaderWriter.read(microblockElement, addService, controlProgram.getLibrarian(), parentLogicBlock, XeikonSerializer.dummyDisplayedFieldEditorInfo,
                    valueSetIdentifierLord, defaultsHashMap, interaction, heritage, resourceDirector, languageLocaleCorrelator, graphicInfo, rnetMenuOrderContainer, idToMicroblockMap, controlProgram);

            // Anything the reader returns that is not a meta microblock is ignored.
            if(microblock!=null && microblock.isMetaMicroblock())
            {
                if(parent!= null && !"".equals(parent.trim()))
                {
                    Microblock parentMicroblock = parentLogicBlock.getMicroblock(parent);

                    // A parent name not found in this logic block drops the meta microblock
                    // without any report.
                    if(parentMicroblock!= null)
                    {
                        parentMicroblock.addMetaMicroblock((MetaMicroblockInstance) microblock);
                    }
                }
                else
                {
                    programMetaMicroblocks.add((MetaMicroblockInstance) microblock);
                }
            }
        }
    }

    private void readMultiblockLogicBlock(Multiblock multiblock,
                                          LogicBlock logicBlockContainingMultiblock,
                                          ControlProgram controlProgram,
                                          ResourceInputter resourceInputter,
                                          ValueSetIdentifierLord valueSetIdentifierLord,
                                          HashMap<String, Element> defaultsHashMap,
                                          NativeInSerializerInteraction interaction,
                                          MultiblockHeritageStack heritage,
                                          HashMap<MultiblockDefinition, Element> remainingMultiblockDefinitions,
                                          LanguageLocaleCorrelator languageLocaleCorrelator,
                                          GraphicPropertyService.GraphicInfo graphicInfo,
                                          WireReaderWriter.WireOptimizeTracker wireOptimizerTracker,
                                          HashMap<Long, Microblock> idToMicroblockMap)
    {
        // Steps into the multiblock first; both exits below step back out, so the heritage stack
        // stays balanced.
        heritage.stepIntoMultiblock(multiblock);
        MultiblockDefinition multiblockDefinition = (MultiblockDefinition)multiblock.getMicroblockDefinition();

        Element multiblockDefinitionElement = remainingMultiblockDefinitions.get(multiblockDefinition);
        // No element means the definition's contents were already read for an earlier instance,
        // since the entry is removed on first use, or the file holds no such definition. The
        // receptacle refresh is skipped in this case.
        if (multiblockDefinitionElement == null)
        {
            heritage.stepOutOfMultiblock();
            return;
        }
        remainingMultiblockDefinitions.remove(multiblockDefinition);

        Element logicBlockElement = multiblockDefinitionElement.getChild("logic-block");

        // Recursion: multiblocks nested inside this definition are read the same way, through
        // readInMicroblocks.
        readInLogicBlock(logicBlockElement,
                         multiblockDefinition.getLogicBlock(),
                         controlProgram,
                         defaultsHashMap,
                         interaction,
                         resourceInputter,
                         heritage,
                         remainingMultiblockDefinitions,
                         languageLocaleCorrelator,
                         graphicInfo,
                         wireOptimizerTracker,
                         idToMicroblockMap);

        heritage.stepOutOfMultiblock();

        // Once the contents are known, the multiblock's receptacles are rebuilt against the list
        // that contains it, using the default value set.
        MultiblockShapeService multiblockShapeService = serviceDirector.getService(MultiblockShapeService.class);
        multiblockShapeService.refreshReceptacles(multiblock,
                                                  logicBlockContainingMultiblock.getLogicList(),
                                                  XeikonSerializer.dummyDisplayedFieldEditorInfo,
                                                  valueSetIdentifierLord.getDefaultValueSetIdentifier());
    }

    private void readInObjects(DOMReaderWriter domReaderWriter,
                               LogicBlock logicBlock,
                               Element parentElement,
                               Librarian librarian,
                               Modifiable modifiable,
                               String dirReferenceName,
                               String objectTag,
                               ValueSetIdentifierLord valueSetIdentifierLord,
                               NativeInSerializerInteraction interaction,
                               ResourceInputter resourceInputter,
                               MultiblockHeritageStack heritage,
                               ResourceDirector resourceDirector,
                               LanguageLocaleCorrelator languageLocaleCorrelator,
                               GraphicPropertyService.GraphicInfo graphicInfo,
                               ControlProgram controlProgram)
    {
        // A missing directory reads nothing; otherwise each child with the object tag is handed to
        // the given reader-writer.
        Element directoryElement = JDomUtility.getChild(parentElement, "DIR", "reference-name", dirReferenceName);
        if (directoryElement == null)
        {
            return;
        }

        for (Object o : directoryElement.getChildren(objectTag))
        {
            Element objectElement = (Element) o;
            domReaderWriter.read(objectElement, serviceDirector, addService, librarian, logicBlock, XeikonSerializer.dummyDisplayedFieldEditorInfo,
                    valueSetIdentifierLord, interaction, resourceInputter, heritage, resourceDirector, languageLocaleCorrelator, graphicInfo, controlProgram);
        }
    }

    private void readInWires(LogicBlock logicBlock,
                             Element parentElement,
                             Librarian librarian,
                             Modifiable modifiable,
                             ValueSetIdentifierLord valueSetIdentifierLord,
                             NativeInSerializerInteraction interaction,
                             ResourceInputter resourceInputter,
                             MultiblockHeritageStack heritage,
                             ResourceDirector resourceDirector,
                             LanguageLocaleCorrelator languageLocaleCorrelator,
                             GraphicPropertyService.GraphicInfo graphicInfo,
                             WireReaderWriter.WireOptimizeTracker wireOptimizerTracker,
                             ControlProgram controlProgram)
    {
        // Same pattern as readInObjects, with the tracker passed along so each wire read can be
        // recorded for optimization.
        Element directoryElement = JDomUtility.getChild(parentElement, "DIR", "reference-name", "wires");
        if (directoryElement == null)
        {
            return;
        }

        for (Object o : directoryElement.getChildren("wire"))
        {
            Element objectElement = (Element) o;
            wireReaderWriter.read(objectElement, serviceDirector, addService, librarian, logicBlock, XeikonSerializer.dummyDisplayedFieldEditorInfo,
                    valueSetIdentifierLord, interaction, resourceInputter, heritage, resourceDirector, languageLocaleCorrelator, graphicInfo, wireOptimizerTracker, controlProgram);
        }
    }

    public boolean canSerializeIn(File file)
    {
        // Decides by file extension only, against the save filters, without opening the file.
        return Utility.hasExtension(file.getName(), saveFileFilters);
    }

    public List<FileFilterEx> getSaveFileFilters()
    {
         return saveFileFilters;
    }
    
    public List<FileFilterEx> getOpenFileFilters()
    {
        return openFileFilters;
    }

    public File ensureFileHasCorrectExtensionAndCase(File file)
    {
        // .equipment is the default extension, and both .equipment and .logicsymbol are given as
        // the accepted ones.
        return FileSerializationService.ensureFileHasCorrectExtension(file, ".equipment", new String[] {".equipment", ".logicsymbol"}, true);
    }

    ///////////////////////////// Serialization support methods

    /**
     * Does all the heavy work of serializing out the control program.
     * @param dataOutputter DataOutputter that the zip entries are written to
     * @param controlProgram reference to the control program
     * @param serializerInfo Information about where the zip file entries go
     * @return false if any part of the write failed; errors are reported to the interaction
     */
    protected boolean writeOutControlProgramContents(String equipmentName,
                                                     DataOutputterEx dataOutputter,
                                                     ControlProgram controlProgram,
                                                     LogicList logicListToWriteOut,
                                                     NativeSerializerInfo serializerInfo,
                                                     NativeOutSerializerInteraction interaction,
                                                     LanguageLocaleCorrelator languageLocaleCorrelator,
                                                     String lastEditedBy)
    {
        // Stays null when no preview is wanted, and info.xml then gets no preview-image-offset
        // element.
        Point previewImagePoint = null;

        if (interaction.shouldIncludePreviewImage())
        {
            previewImagePoint = writeOutPreviewImage(controlProgram.getValueSetLord(), dataOutputter, logicListToWriteOut, interaction);
        }

        // used to get the info.xml document that we are writing to the stream ...
        // this does all the xml->jdom element generation itself
        Document infoDocument = writeOutGeneralInfoDOM(dataOutputter, controlProgram, logicListToWriteOut, lastEditedBy, previewImagePoint);

        // used to get the source.xml document that we a writing to the stream
        // this does all the xml->jdom element generation itself
        Document sourceDocument = writeOutControlProgramDOM(dataOutputter, controlProgram, logicListToWriteOut, interaction);
        // Null means the source document could not be built and the reason was already reported;
        // nothing more is written, though the preview and icon entries may already be in the
        // archive.
        if(sourceDocument==null)
        {
            return false;
        }

        // The marker and version text are written before the two XML entries.
        if(!writeOutMarker(dataOutputter, controlProgram, interaction))
        {
            return false;
        }

        // source.xml is written ciphered and info.xml plain, which matches the reader: info.xml is
        // parsed directly, and only source.xml goes through readDocumentFromStream.
        if(!writeOutVersionText(dataOutputter, controlProgram, interaction))
        {
            return false;
        }

        // each of the writeDocumentToStream calls reports its own exception and returns false
        return writeDocumentToStream(dataOutputter, sourceDocument, serializerInfo.getSourceDirectory() + "source.xml", interaction, true)
                && writeDocumentToStream(dataOutputter, infoDocument, serializerInfo.getInfoXMLEntryPath(), interaction, false);
    }

    /**
     * Renders the list to a PNG the size of the smallest rectangle around its items and stores it
     * ciphered as preview.png under the source directory. It returns the rectangle's origin, which
     * becomes the preview offset in info.xml.
     */
    protected Point writeOutPreviewImage(ValueSetIdentifierLord valueSetIdentifierLord, DataOutputterEx dataOutputter,
                                LogicList logicListToWriteOut,
                                NativeOutSerializerInteraction interaction)
    {
        LogicListInstance logicList = new LogicListInstance();
        // The list is painted from a LogicListInstance filled by copyTo.
        logicListToWriteOut.copyTo(logicList);
        
        Rectangle rectangle = logicList.calculateSmallestRectangle(false);

        // An empty list has no rectangle; a 50 by 50 area at the origin is used instead, so the
        // offset written is (0, 0).
        if( rectangle == null)
        {
            rectangle = new Rectangle(0, 0, 50, 50);
        }

        RectangularDirtyRegion dirtyRegion = new RectangularDirtyRegion(rectangle);

        BufferedImage bufferedImage = new BufferedImage(rectangle.width,
                                                        rectangle.height,
                                                        BufferedImage.TYPE_INT_RGB);

        Graphics2D graphics2D = (Graphics2D) bufferedImage.getGraphics();
        graphics2D.setColor(Color.black);
        graphics2D.fill(rectangle);
        // Translating by the negative origin moves the rectangle's top-left corner to pixel (0,
        // 0). For a rectangle at (100, 40) sized 300 by 200, the image is 300 by 200 and (100, 40)
        // is returned.
        graphics2D.translate(-rectangle.x, -rectangle.y);
        logicList.paint(graphics2D, 1.0f, dirtyRegion, valueSetIdentifierLord.getDefaultValueSetIdentifier());
        graphics2D.dispose();

        try
        {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            ImageIO.write(bufferedImage, "PNG", outputStream);

            String imageEntryName = nativeSerializerInfo.getSourceDirectory() + "preview.png";

            dataOutputter.cipherEntry(imageEntryName, outputStream.toByteArray());

            outputStream.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            String message = interaction.getLanguageInfo().getText("failed-to-create-preview");
            // A preview failure is only a warning; the offset is still returned and the save goes
            // on.
            interaction.reportSerializationError(new ErrorHolder(message, e, ErrorLevel.WARNING));
        }

        return new Point(rectangle.x, rectangle.y);
    }

    /**
     * Writes a JDOM document to the given entry, ciphered if requested.
     * @return boolean False on exception. The exception is reported, not rethrown.
     */
    protected boolean writeDocumentToStream(DataOutputterEx dataOutputter,
                                            Document sourceDocument,
                                            String entryName,
                                            NativeOutSerializerInteraction interaction,
                                            boolean cipher)
    {
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The whole document is serialized into memory first, because entries are written as
            // complete byte arrays.
            JDOMHelper.saveXML(sourceDocument, baos);

            if (cipher)
            {
                dataOutputter.cipherEntry(entryName, baos.toByteArray());
            }
            else
            {
                dataOutputter.writeEntry(entryName, baos.toByteArray());
            }

            baos.close();
        }
        catch (Exception e)
        {
            interaction.reportSerializationError(new ErrorHolder(e, ErrorLevel.FATAL));
            return false;
        }

        return true;
    }

    /**
     * The file type written to info.xml. Subclasses override this if their value is different.
     */
    protected String getFileType()
    {
        return "source";
    }

    //*********************************************************************************************
    // writeOutGeneralInfoDOM
    //
    // Builds the info.xml document. The statistics are gathered recursively through multiblocks.
    //*********************************************************************************************
    protected Document writeOutGeneralInfoDOM(DataOutputterEx dataOutputter,
                                              ControlProgram controlProgram,
                                              LogicList logicListToSerialize,
                                              String lastEditedBy,
                                              Point previewImagePoint)
    {
        Element rootElement = new Element("info");
        rootElement.setAttribute("file-type", getFileType());

        // The version info is stamped with the current format version and modified dates before
        // being written, so info.xml records this save's version.
        updateVersionInfo(controlProgram);
        writeOutVersionInformation(rootElement, controlProgram.getVersionInfo());

        Statistics statistics = new Statistics();
        // Counts come from the list being written, including the contents of multiblocks;
        // readInGeneralInfo reads them back into a Statistics object.
        gatherStatistics(logicListToSerialize, statistics);

        Element minimumLogicBuilderVersionElement = new Element("minimum-logic-builder-version");
        rootElement.addContent(minimumLogicBuilderVersionElement);
        // With no microblocks this stays at the starting value of 2.0.
        minimumLogicBuilderVersionElement.setAttribute("value", Float.toString(statistics.minimumLogicBuilderVersionOfMicroblocks));

        Element statisticsElement = new Element("statistics");
        rootElement.addContent(statisticsElement);
        statisticsElement.setAttribute("number-of-microblocks", Integer.toString(statistics.numberOfMicroblocks));
        statisticsElement.setAttribute("number-of-wires", Integer.toString(statistics.numberOfWires));
        statisticsElement.setAttribute("number-of-labels", Integer.toString(statistics.numberOfLabels));
        statisticsElement.setAttribute("number-of-figures", Integer.toString(statistics.numberOfFigures));

        Element descriptionElement = new Element("description");
        rootElement.addContent(descriptionElement);
        descriptionElement.setAttribute("value", controlProgram.getDescription());

        Element isLockedFromUserElement = new Element("is-locked-from-user");
        rootElement.addContent(isLockedFromUserElement);
        isLockedFromUserElement.setAttribute("value", Boolean.toString(controlProgram.isLockedFromUser()));

        // Written only when the rules are overridden and a signature exists, so a file without it
        // reads back as not overridden.
        if (controlProgram.areZNRulesOverriden() && controlProgram.getZnRulesOverrideSignature() != null)
        {
            Element areZNRulesOverridenElement = new Element("are-zn-rules-overridden");
            rootElement.addContent(areZNRulesOverridenElement);
            areZNRulesOverridenElement.setAttribute("value", Boolean.toString(controlProgram.areZNRulesOverriden()));
            areZNRulesOverridenElement.setAttribute("zn-lock-signature", controlProgram.getZnRulesOverrideSignature());
        }
        
        Element createdByElement = new Element("created-by");
        rootElement.addContent(createdByElement);
        createdByElement.setAttribute("value", controlProgram.getCreatedBy());

        // Written when a license display name exists; readInGeneralInfo does not read it back.
        String licensedAuthor = Manager.getLicenseDisplayName();
        if (licensedAuthor != null)
        {
            Element licensedAuthorElement = new Element("licensed-author-name");
            rootElement.addContent(licensedAuthorElement);
            licensedAuthorElement.setAttribute("value", licensedAuthor);
        }

        Element lastEditedByElement = new Element("last-edited-by");
        rootElement.addContent(lastEditedByElement);
        lastEditedByElement.setAttribute("value", lastEditedBy);

        rootElement.addContent(revisionSerializer.serializeRevisionHistory(controlProgram.getRevisionHistory()));

        Element useUnitaryNamingElement = new Element("use_unitary_naming");
        rootElement.addContent(useUnitaryNamingElement);
        useUnitaryNamingElement.setAttribute("value", Boolean.toString(controlProgram.useUnitaryNaming()));

        EquipmentIconUtility.EquipmentIcon alternateEquipmentIcon = controlProgram.getAlternateEquipmentIcon();
        // The icon image entry is written here as a side effect. If that write fails the element
        // is still added, and on reading no image is found and no icon is set.
        if (alternateEquipmentIcon != null && Feature.CustomControlProgramIcon.isSupported())
        {
            writeOutAlternateIconImage(dataOutputter, controlProgram);

            Element alternateIconElement = new Element("alternate-icon");
            rootElement.addContent(alternateIconElement);
            alternateIconElement.setAttribute("file-name", alternateEquipmentIcon.getImageName());
            alternateIconElement.setAttribute("display-name", alternateEquipmentIcon.getDisplayName());
        }

        // only write out the last saved file name if there is one
        if (controlProgram.getLastSavedFileName() != null)
        {
            Element element = new Element("last-saved-file-name");
            rootElement.addContent(element);
            element.setAttribute("value", controlProgram.getLastSavedFileName());
        }

        // we wont' write this element out unless it is true.
        if(controlProgram.isGeneric())
        {
            Element isGenericElement = new Element("is-generic");
            rootElement.addContent(isGenericElement);
            isGenericElement.setAttribute("value", Boolean.toString(controlProgram.isGeneric()));
        }

        if (previewImagePoint != null)
        {
            Element previewOffsetElement = new Element("preview-image-offset");
            rootElement.addContent(previewOffsetElement);
            previewOffsetElement.setAttribute("x", Integer.toString(previewImagePoint.x));
            previewOffsetElement.setAttribute("y", Integer.toString(previewImagePoint.y));
        }

        // Without a format version the element is left out, and the reader then defaults to the
        // format without permissions.
        if(controlProgram.getFormatVersion()!=null)
        {
            Element fileFormatVersionElement = new Element("serialier-format-version");
            rootElement.addContent(fileFormatVersionElement);
            fileFormatVersionElement.setAttribute("value", controlProgram.getFormatVersion().getKey());
        }

        JDomUtility.addElement(rootElement, "equipment_classification", "value", controlProgram.getEquipmentClassification().getValueAsString());

        return new Document(rootElement);
    }

    /**
     * Accumulates into the given object and returns it. Multiblock contents are counted through
     * recursion, while meta microblocks raise the minimum version without being counted; for
     * example two top-level microblocks, one of them a multiblock holding three, give five.
     */
    public static Statistics gatherStatistics(final LogicList logicList, final Statistics statistics)
    {
        // 15: visit microblocks, wires, labels and figures
        logicList.visitElements(15, new LogicListVisitor()
        {
            public void visitingMicroblock(Microblock microblock)
            {
                statistics.numberOfMicroblocks++;
                // The minimum only ever rises; a block needing 5.5 lifts it from 2.0 to 5.5.
                statistics.minimumLogicBuilderVersionOfMicroblocks = Math.max(statistics.minimumLogicBuilderVersionOfMicroblocks, microblock.getMinimumVersion());
                if(microblock.isMultiblock())
                {
                    Multiblock multiblock = (Multiblock) microblock;
                    gatherStatistics(multiblock.getLogicBlock().getLogicList(), statistics);
                }
                if(!microblock.getMetaMicroblocks().isEmpty())
                {
                    for (MetaMicroblockInstance microblockInstance : microblock.getMetaMicroblocks())
                    {
                        statistics.minimumLogicBuilderVersionOfMicroblocks = Math.max(statistics.minimumLogicBuilderVersionOfMicroblocks,
                                                                                        microblockInstance.getMinimumVersion());
                    }
                }
            }

            public void visitingWire(Wire wire)
            {
                statistics.numberOfWires++;
            }

            public void visitingLabel(Label label)
            {
                statistics.numberOfLabels++;
            }

            public void visitingFigure(Figure figure)
            {
                statistics.numberOfFigures++;
            }
        });

        return statistics;
    }

    /**
     * Counts and the highest minimum version seen. The fields are set directly by this class, and
     * the getters expose them to other code.
     */
    public static class Statistics 
    {
        int numberOfMicroblocks = 0;
        int numberOfLabels = 0;
        int numberOfWires = 0;
        int numberOfFigures;

        /**
         * Starts at 2.0, so a program without microblocks records 2.0 as its minimum.
         */
        float minimumLogicBuilderVersionOfMicroblocks = 2.0f;

        public float getMinimumLogicBuilderVersionOfMicroblocks() { return minimumLogicBuilderVersionOfMicroblocks; }

        public int getNumberOfFigures() { return numberOfFigures; }

        public int getNumberOfLabels() { return numberOfLabels; }

        public int getNumberOfMicroblocks() { return numberOfMicroblocks; }

        public int getNumberOfWires() { return numberOfWires; }
    }

    /**
     * Writes the source.xml DOM object for the program. If the value returned is null it indicates
     * that the conversion of the control program to the Document object failed.
     * @return Document instance or null on failure
     */
    protected Document writeOutControlProgramDOM(DataOutputterEx dataOutputter,
                                                 ControlProgram controlProgram,
                                                 LogicList itemsToSerialize,
                                                 NativeOutSerializerInteraction interaction)
    {
        Element rootElement = new Element("SOURCE");
        Document document = new Document(rootElement);

        writeOutControlProgramInformation(rootElement, controlProgram);

        // Refusing the value sets is the only step in this method that aborts the document.
        if(!writeOutValueSetInformation(rootElement, interaction))
        {
            return null;
        }

        // Shared by all the writers of this document; writeOutCustomChoices writes out whatever
        // custom choices it has gathered.
        ExtraSerializationInfo extraSerializationInfo = new ExtraSerializationInfo();

        // Defaults come from the list being written, while writeOutAllMultiblockDefinitions takes
        // its definitions from the whole program's logic block.
        writeOutAllMicroblockDefinitions(rootElement, itemsToSerialize.getMicroblocks(), interaction);
        writeOutAllMetaMicroblockDefinitions(rootElement, itemsToSerialize.getMicroblocks(), interaction);
        writeOutMetaMicroblocks(rootElement, controlProgram, itemsToSerialize.getMicroblocksAsFlatList(), interaction, extraSerializationInfo);
        writeOutAllMultiblockDefinitions(rootElement, controlProgram, interaction, extraSerializationInfo);
        writeOutLogicList(rootElement, itemsToSerialize, interaction, extraSerializationInfo);
        writeOutGraphicProperties(rootElement, controlProgram, interaction);
        writeOutGeneralProperties(rootElement, controlProgram);
        resourceDirectorReaderWriter.write(dataOutputter, rootElement, controlProgram.getResourceDirector(), interaction);
        writeOutEditOrder(rootElement, itemsToSerialize, controlProgram.getLogicBlock());
        writeOutMenuOrder(rootElement, itemsToSerialize, controlProgram);
        writeOutExecutionOrder(rootElement, controlProgram, interaction);
        writeOutCustomChoices(rootElement, extraSerializationInfo, interaction);
        writeOutAppliedFixers(rootElement, controlProgram);

        return document;
    }

    /**
     * Encrypted-format programs are written as 7.0 and the rest as 6.0; the load check compares
     * against this same value for the program being loaded.
     */
    protected float getCurrentFileVersion(ControlProgram controlProgram)
    {
        if (FileSerializationService.isEncryptedFileFormat(controlProgram))
        {
            return 7.0f;
        }
        return 6.0f;
    }

    private boolean isCurrentVersion(float version)
    {
        // Exact float comparison works here because both values come from parsing the same decimal
        // text that Float.toString writes, such as "7.0".
        return (version == 7.0f || version == 6.0f);
    }

    /**
     * suppress-logic-page is written only when no format version is set or permissions are not
     * enabled; the reader leaves the setting alone when the attribute is absent.
     */
    protected void writeOutControlProgramInformation(Element rootElement, ControlProgram controlProgram)
    {
        Element infoElement = NativeFormatConstants.addDirectoryElement(rootElement, "information");

        if (controlProgram.getFormatVersion() == null || !controlProgram.getFormatVersion().arePermissionsEnabled())
        {
            infoElement.setAttribute("suppress-logic-page", Boolean.toString(controlProgram.suppressLogicPage()));
        }

        infoElement.setAttribute("compile-type", controlProgram.getEquipmentClassification().getSerializationKey());
    }

    /**
     * Stamps the version info for a save: both format versions become the current one, the
     * modified version becomes 6.1, the prerelease flag is cleared, and dates are set to now
     * according to the kind of change the program records.
     */
    protected void updateVersionInfo(ControlProgram controlProgram)
    {
        VersionInfo versionInfo = controlProgram.getVersionInfo();
        Modifiable modifiable = controlProgram;

        versionInfo.setFileFormatVersion(getCurrentFileVersion(controlProgram));
        versionInfo.setLastSavedFileFormatVersion(getCurrentFileVersion(controlProgram));
        versionInfo.setModifiedLogicBuilderVersion(6.1f);

        Calendar currentTime = Calendar.getInstance();

        // The file modified date only moves when the program reports itself modified.
        if (modifiable.isModified())
        {
            versionInfo.setFileModifiedDate(currentTime.getTime());
        }

        // the modified type is a bit mask: 2 structure, 4 property page, 1 property
        if ((modifiable.getModifiedType() & 2) != 0)
        {
            // For example, modified type 6 sets the structure and property page dates but not the
            // property date.
            versionInfo.setStructureModifiedDate(currentTime.getTime());
        }

        if ((modifiable.getModifiedType() & 4) != 0)
        {
            versionInfo.setPropertyPageModifiedDate(currentTime.getTime());
        }

        if ((modifiable.getModifiedType() & 1) != 0)
        {
            versionInfo.setPropertyModifiedDate(currentTime.getTime());
        }

        versionInfo.setIsPrereleaseVersion(false);
    }

    /**
     * Dates use the pattern that readInVersionInformation parses back. All five dates must be
     * non-null here, or the call throws.
     */
    private void writeOutVersionInformation(Element parentElement, VersionInfo versionInfo)
    {
        Element versionElement = NativeFormatConstants.addDirectoryElement(parentElement, "version-info");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss S");

        versionElement.setAttribute("structure-modified-date", dateFormat.format(versionInfo.getStructureModifiedDate().getTime()));
        versionElement.setAttribute("property-modified-date", dateFormat.format(versionInfo.getPropertyModifiedDate().getTime()));
        versionElement.setAttribute("property-page-modified-date", dateFormat.format(versionInfo.getPropertyPageModifiedDate().getTime()));
        versionElement.setAttribute("file-creation-date", dateFormat.format(versionInfo.getFileCreationDate().getTime()));
        versionElement.setAttribute("file-modified-date", dateFormat.format(versionInfo.getFileModifiedDate().getTime()));
        versionElement.setAttribute("creation-logicbuilder-version", Float.toString(versionInfo.getCreationLogicBuilderVersion()));
        versionElement.setAttribute("modified-logicbuilder-version", Float.toString(versionInfo.getModifiedLogicBuilderVersion()));
        versionElement.setAttribute("file-format-version", Float.toString(versionInfo.getFileFormatVersion()));
        versionElement.setAttribute("last-saved-file-format-version", Float.toString(versionInfo.getLastSavedFileFormatVersion()));
        versionElement.setAttribute("is-prerelease-version", Boolean.toString(versionInfo.isPrereleaseVersion()));
    }

    private void readInControlProgramInformation(Element rootElement, ControlProgram controlProgram)
    {
        // A missing directory leaves both settings as they were.
        Element infoElement = JDomUtility.getChild(rootElement, "DIR", "reference-name", "information");
        if (infoElement == null)
        {
            return;
        }

        String suppressLogicPageAttribute = infoElement.getAttributeValue("suppress-logic-page");
        if (suppressLogicPageAttribute != null)
        {
            controlProgram.suppressLogicPage(Boolean.parseBoolean(suppressLogicPageAttribute));
        }

        controlProgram.setEquipmentClassification(EquipmentClassification.getEquipmentClassificationFromSerializationKey(infoElement.getAttributeValue("compile-type"), true));
    }

    /**
     * Parses every version attribute. A missing or malformed required value throws and is reported
     * as an invalid version, which makes the version read fail.
     */
    private boolean readInVersionInformation(Element parentElement, VersionInfo versionInfo, NativeInSerializerInteraction interaction)
    {
        Element versionElement = JDomUtility.getChild(parentElement, "DIR", "reference-name", "version-info");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss S");

        try
        {
            Date date = dateFormat.parse(versionElement.getAttributeValue("structure-modified-date"));
            versionInfo.setStructureModifiedDate(date);

            date = dateFormat.parse(versionElement.getAttributeValue("property-modified-date"));
            versionInfo.setPropertyModifiedDate(date);

            date = dateFormat.parse(versionElement.getAttributeValue("property-page-modified-date"));
            versionInfo.setPropertyPageModifiedDate(date);

            date = dateFormat.parse(versionElement.getAttributeValue("file-creation-date"));
            versionInfo.setFileCreationDate(date);

            date = dateFormat.parse(versionElement.getAttributeValue("file-modified-date"));
            versionInfo.setFileModifiedDate(date);

            String text = versionElement.getAttributeValue("creation-logicbuilder-version");
            versionInfo.setCreationLogicBuilderVersion(Float.parseFloat(text));

            text = versionElement.getAttributeValue("modified-logicbuilder-version");
            versionInfo.setModifiedLogicBuilderVersion(Float.parseFloat(text));

            text = versionElement.getAttributeValue("file-format-version");
            versionInfo.setFileFormatVersion(Float.parseFloat(text));

            text = versionElement.getAttributeValue("last-saved-file-format-version");
            // Optional: without it the VersionInfo keeps the value it already held.
            if (text != null)
            {
                versionInfo.setLastSavedFileFormatVersion(Float.parseFloat(text));
            }

            // A missing flag defaults to true, so a file without is-prerelease-version is treated
            // as prerelease and rejected by the version check.
            boolean isPrereleaseVersion = JDomUtility.getAttributeAsBoolean(versionElement, "is-prerelease-version", true);
            versionInfo.setIsPrereleaseVersion(isPrereleaseVersion);

            return true;
        }
        catch (Exception e)
        {
            interaction.reportSerializationError(new ErrorHolder(interaction.getLanguageInfo().getText("Invalid_version"),
                    "Unable to determine version.", e, ErrorLevel.FATAL));
            return false;
        }
    }

    /**
     * Only the first meta microblock seen in each meta context supplies a definition, so two
     * microblocks carrying meta microblocks of the same context contribute one definition between
     * them.
     */
    private void writeOutAllMetaMicroblockDefinitions(Element rootElement, List<Microblock> microblocks, NativeOutSerializerInteraction interaction)
    {
        List<MetaContextID> alreadyWrittenOut = new ArrayList<MetaContextID>();
        for (Microblock microblock : microblocks)
        {
            List<Microblock> metaMicroblocksToWrite = new ArrayList<Microblock>();
            for (MetaMicroblockInstance metaMicroblock : microblock.getMetaMicroblocks())
            {
                // only one definition per meta context
                if (!alreadyWrittenOut.contains(metaMicroblock.getMetaContextID()))
                {
                    metaMicroblocksToWrite.add(metaMicroblock);
                    alreadyWrittenOut.add(metaMicroblock.getMetaContextID());
                }
            }
            writeOutAllMicroblockDefinitions(rootElement, metaMicroblocksToWrite, interaction);
        }
    }

    /**
     * Collects each distinct definition used by the items, including those inside multiblocks, and
     * writes one defaults entry per definition into a new defaults directory.
     */
    protected void writeOutAllMicroblockDefinitions(Element parentElement, List<Microblock> itemsToSerialize, NativeOutSerializerInteraction interaction)
    {
        List<MicroblockDefinition> allMicroblockDefinitions = new ArrayList<MicroblockDefinition>();
        getAllUsedMicroblockDefinitions(itemsToSerialize, allMicroblockDefinitions);

        Element defaultsDirectory = NativeFormatConstants.addDirectoryElement(parentElement, "defaults");
        for (MicroblockDefinition definition : allMicroblockDefinitions)
        {
            microblockDefaultsReaderWriter.write(defaultsDirectory, definition, interaction);
        }
    }

    /**
     * Depth-first and free of duplicates by equals, keeping the order in which definitions are
     * first seen.
     */
    private void getAllUsedMicroblockDefinitions(List<Microblock> microblocks, List<MicroblockDefinition> allMicroblockDefinitions)
    {
        for (Microblock microblock : microblocks)
        {
            MicroblockDefinition definition = microblock.getMicroblockDefinition();
            if (!allMicroblockDefinitions.contains(definition))
            {
                allMicroblockDefinitions.add(definition);
            }

            if (microblock.isMultiblock())
            {
                getAllUsedMicroblockDefinitions(((Multiblock) microblock).getLogicBlock().getLogicList().getMicroblocks(), allMicroblockDefinitions);
            }
        }
    }

    protected void writeOutAllMultiblockDefinitions(Element parentElement,
                                                    ControlProgram controlProgram,
                                                    NativeOutSerializerInteraction interaction,
                                                    ExtraSerializationInfo extraSerializationInfo)
    {
        List<MultiblockDefinition> allDefinitions = MultiblockDefinition.getAllMultiblockDefinitions(controlProgram.getLogicBlock());
        // No multiblocks means no directory; the reader treats a missing directory as an empty
        // map.
        if (allDefinitions.size() == 0)
        {
            return;
        }

        Element multiblockDirectory = NativeFormatConstants.addDirectoryElement(parentElement, "multiblocks");
        for (MultiblockDefinition multiblockDefinition : allDefinitions)
        {
            writeOutSingleMultiblockDefinition(multiblockDirectory, multiblockDefinition, interaction, extraSerializationInfo);
        }
    }

    /**
     * Secure definitions use their own element name, which the reader reads as a separate list.
     * The logic-block child is filled by the same writeOutLogicList used for the top level.
     */
    public void writeOutSingleMultiblockDefinition(Element parentElement,
                                                   MultiblockDefinition multiblockDefinition,
                                                   NativeOutSerializerInteraction currentSerializeOutInteraction,
                                                   ExtraSerializationInfo extraSerializationInfo)
    {
        String multiblockElementName;
        if (multiblockDefinition.isSecure())
        {
            multiblockElementName = "secure-multiblock-definition";
        }
        else
        {
            multiblockElementName = "multiblock-definition";
        }

        Element multiblockElement = new Element(multiblockElementName);
        parentElement.addContent(multiblockElement);
        multiblockElement.setAttribute("reference-name", multiblockDefinition.getDefinitionName());
        multiblockElement.setAttribute("minimum-logic-builder-version", Float.toString(multiblockDefinition.getMinimumVersion()));

        Element logicblockElement = new Element("logic-block");
        multiblockElement.addContent(logicblockElement);

        writeOutLogicList(logicblockElement, multiblockDefinition.getLogicBlock().getLogicList(), currentSerializeOutInteraction, extraSerializationInfo);
    }

    protected boolean writeOutValueSetInformation(Element rootElement, NativeOutSerializerInteraction interaction)
    {
        // The attributes written for each value set mirror what readInValueSets reads back.
        List<ValueSetIdentifier> valueSetIdentifiers = interaction.getValueSets();

        if (valueSetIdentifiers.size() > 1 && !Feature.ValueSets.isSupported())
        {
            interaction.reportSerializationError(new ErrorHolder(interaction.getLanguageInfo().getText("Unsupported_Control_Program"),
                                                                 interaction.getLanguageInfo().getText("multiple_program_defaults_not_supported"),
                                                                 ErrorLevel.FATAL,
                                                                 ErrorType.ValueSetsNotSupported));
            return false;
        }

        Element directory = NativeFormatConstants.addDirectoryElement(rootElement, "value-sets");

        for (ValueSetIdentifier valueSetIdentifier : valueSetIdentifiers)
        {
            Element valueSetElement = new Element("value-set");
            directory.addContent(valueSetElement);

            valueSetElement.setAttribute("value", valueSetIdentifier.getName());
            valueSetElement.setAttribute("description", valueSetIdentifier.getDescription());
            valueSetElement.setAttribute("is-default", Boolean.toString(valueSetIdentifier.isDefault()));
            // Stored as Locale.toString text, such as en_US, and rebuilt on read by
            // LanguageManager.createLocaleFromString.
            valueSetElement.setAttribute("locale", valueSetIdentifier.getLanguageInfo().getLocale().toString());
            valueSetElement.setAttribute("metric", Boolean.toString(valueSetIdentifier.isMetric()));
        }

        return true;
    }

    /**
     * Writes out the microblocks, wires, labels and figures of a logic list.
     */
    public Element writeOutLogicList(Element parentElement,
                                      LogicList logicList,
                                      NativeOutSerializerInteraction interaction,
                                      ExtraSerializationInfo extraSerializationInfo)
    {
        // Each of the four directories is written even when it is empty; the microblocks directory
        // is returned to the caller.
        Element blocksElement = writeOutMicroblocks(parentElement, logicList.getMicroblocks(), microblockReaderWriter, "microblocks", interaction, extraSerializationInfo);
        writeOutWires(parentElement, logicList.getWires(), interaction);
        writeOutObjects(parentElement, logicList.getLabels(), labelReaderWriter, "labels", interaction);
        writeOutObjects(parentElement, logicList.getFigures(), figureReaderWriter, "figures", interaction);

        return blocksElement;
    }

    /**
     * @param objects e.g. List of labels or figures
     */
    private Element writeOutObjects(Element parentElement, List objects, DOMReaderWriter domReaderWriter, String dirReferenceName, NativeOutSerializerInteraction interaction)
    {
        Element directory = NativeFormatConstants.addDirectoryElement(parentElement, dirReferenceName);

        for (Object object : objects)
        {
            domReaderWriter.write(directory, object, interaction, interaction.getValueSets());
        }

        return directory;
    }

    private Element writeOutWires(Element parentElement, List objects, NativeOutSerializerInteraction interaction)
    {
        Element directory = NativeFormatConstants.addDirectoryElement(parentElement, "wires");

        for (Object object : objects)
        {
            wireReaderWriter.write(directory, object, interaction, interaction.getValueSets());
        }

        return directory;
    }

    /**
     * Writes every meta microblock attached to the given microblocks, then the program-level ones,
     * optionally culled to those that the attached LON_ELEMENT ones point at, all into one
     * meta-microblocks directory.
     */
    private Element writeOutMetaMicroblocks(Element parentElement,
                                            ControlProgram controlProgram,
                                            List<Microblock> microblocks,
                                            NativeOutSerializerInteraction interaction,
                                            ExtraSerializationInfo extraSerializationInfo)
    {
        Element directory = NativeFormatConstants.addDirectoryElement(parentElement, "meta-microblocks");

        // Attached ones are written first with their parent name set; program-level ones get no
        // parent attribute, which is how the reader tells the two kinds apart.
        List<MetaMicroblockInstance> linkedMetaMicroblocks = writeOutMetaMicroblocks(directory, microblocks, interaction, extraSerializationInfo);

        ControlProgramMetaMicroblocks programMetaMicroblocks = controlProgram.getLogicBlock().getProgramMetaMicroblocks();
        List<MetaMicroblockInstance> metaMicroblockList = programMetaMicroblocks.getFlatList();

        if(interaction.shouldOnlyCopyReferencedControlProgramMetaMicroblocks())
        {
            metaMicroblockList = cullUnreferencedMetaMicroblocks(controlProgram, linkedMetaMicroblocks, metaMicroblockList);
        }


        for (MetaMicroblockInstance metaMicroblockInstance : metaMicroblockList)
        {
            microblockReaderWriter.write(directory,
                                         metaMicroblockInstance,
                                         interaction,
                                         interaction.getValueSets(),
                                         extraSerializationInfo);
        }

        return directory;
    }

    /**
     * For each attached LON_ELEMENT meta microblock, reads the first path of its snvt_identifier
     * comparable property under the default value set, parses it as a long, and keeps the
     * program-level meta microblocks with that unique ID. A value of "42" keeps the one whose ID
     * is 42, and a non-numeric value throws.
     */
    private List<MetaMicroblockInstance> cullUnreferencedMetaMicroblocks(ControlProgram controlProgram,
                                                                         List<MetaMicroblockInstance> linkedMetaMicroblocks,
                                                                         List<MetaMicroblockInstance> metaMicroblockList)
    {
        List<MetaMicroblockInstance> tempList = new ArrayList<MetaMicroblockInstance>();
        for (MetaMicroblockInstance metaMicroblock : linkedMetaMicroblocks)
        {
            if(metaMicroblock.getMetaContextID() == MetaContextID.LON_ELEMENT)
            {
                ComparableProperties comparableProperties = ((MicroblockDefinition)metaMicroblock.getDefinition()).getComparableProperties();

                List<PathWithDisplayName> paths = comparableProperties.get("snvt_identifier");

                String elementSnvtId = metaMicroblock.getPropertyValue(paths.get(0), controlProgram.getValueSetLord().getDefaultValueSetIdentifier());

                Long snvtUUID = Long.parseLong(elementSnvtId);
                for (MetaMicroblockInstance microblockInstance : metaMicroblockList)
                {
                    // The boxed Long is unboxed, so IDs compare by value, and addIfUnique keeps a
                    // single copy when several elements point at the same one.
                    if(microblockInstance.getUniqueID() == snvtUUID)
                    {
                        ListUtil.addIfUnique(tempList, microblockInstance);
                    }
                }
            }
        }
        

        return tempList;
    }

    /**
     * Writes each attached meta microblock once even when several microblocks share it, and
     * returns the LON_ELEMENT ones for culling.
     */
    private List<MetaMicroblockInstance> writeOutMetaMicroblocks(Element parentElement,
                                            List<Microblock> microblocks,
                                            NativeOutSerializerInteraction interaction,
                                            ExtraSerializationInfo extraSerializationInfo)
    {
        List<MetaMicroblockInstance> linkedMetaMicroblocks = new ArrayList<MetaMicroblockInstance>();
        List<MetaMicroblockInstance> writtenMetaMicroblocks = new ArrayList<MetaMicroblockInstance>();
        for(Microblock microblock : microblocks)
        {
            List<MetaMicroblockInstance> metaMicroblocks = microblock.getMetaMicroblocks();
            for (MetaMicroblockInstance metaMicroblock : metaMicroblocks)
            {
                if(!writtenMetaMicroblocks.contains(metaMicroblock))
                {
                    Element metaElement = microblockReaderWriter.write(parentElement,
                                                                       metaMicroblock,
                                                                       interaction,
                                                                       interaction.getValueSets(),
                                                                       extraSerializationInfo);

                    // Records the owning microblock's reference name so that readInMetaMicroblocks
                    // can attach it again.
                    metaElement.setAttribute(NativeFormatConstants.PARENT, microblock.getReferenceName());
                    
                    if(metaMicroblock.getMetaContextID() == MetaContextID.LON_ELEMENT)
                    {
                        linkedMetaMicroblocks.add(metaMicroblock);
                    }
                        
                    writtenMetaMicroblocks.add(metaMicroblock);
                }
            }
        }
        return linkedMetaMicroblocks;
    }

    private Element writeOutMicroblocks(Element parentElement,
                                        List<Microblock> objects,
                                        MicroblockReaderWriter microblockReaderWriter,
                                        String dirReferenceName,
                                        NativeOutSerializerInteraction interaction,
                                        ExtraSerializationInfo extraSerializationInfo)
    {
        Element directory = NativeFormatConstants.addDirectoryElement(parentElement, dirReferenceName);
        for (Microblock object : objects)
        {
            microblockReaderWriter.write(directory,
                                         object,
                                         interaction,
                                         interaction.getValueSets(),
                                         extraSerializationInfo);
        }

        return directory;
    }

    //*********************************************************************************************
    // getSourceRootElement
    //*********************************************************************************************
    private Element getSourceRootElement(DataInputter dataInputter, NativeInSerializerInteraction interaction) 
    {
        // Reads source.xml under the source directory, decrypting it when possible, and returns
        // its root, or null after a reported failure.
        SAXBuilder builder = createSafeBuilder();
        try
        {
            EntryInputStreamInfo entryInputStreamInfo = dataInputter.getInputStream(nativeSerializerInfo.getSourceDirectory() + "source.xml");
            if (entryInputStreamInfo==null)
            {
                interaction.reportSerializationError(new ErrorHolder(interaction.getLanguageInfo().getText("Not_a_valid_file"), interaction.getLanguageInfo().getText("no_source_file"), ErrorLevel.FATAL));
                return null;
            }

            Document doc = builder.build(readDocumentFromStream(entryInputStreamInfo));

            return doc.getRootElement();
        }
        catch (Throwable t)
        {
            interaction.reportSerializationError(new ErrorHolder(t, ErrorLevel.FATAL));
            return null;
        }
    }

    // Decrypts the entry; if that fails the stream is reset and read as plain text
    InputStream readDocumentFromStream(EntryInputStreamInfo entryInputStreamInfo) throws Exception 
    {
        try
        {
            // The mark covers the whole entry, its size plus one byte, so that a failed decryption
            // can rewind to the start and the plain text can be parsed instead.
            entryInputStreamInfo.inputStream.mark(entryInputStreamInfo.size + 1);
            return CipherUtility.decryptStream(entryInputStreamInfo.inputStream, "<EQUIPMENT_CIPHER_KEY>");
        }
        catch (Exception e)
        {
            entryInputStreamInfo.inputStream.reset();
            return entryInputStreamInfo.inputStream;
        }
    }

    ////////////////////////// special helper methods


    public static void closeStream(DataOutputter dataOutputter)
    {
        if(dataOutputter==null)
        {
            return;
        }

        try
        {
            dataOutputter.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public static void closeStream(OutputStream outputStream)
    {
        if (outputStream == null)
        {
            return;
        }

        try
        {
            outputStream.close();
        }
        catch (Throwable e)
        {
            System.out.println(e.getMessage());
        }
    }

    public static void closeStream(InputStream inputStream)
    {
        if (inputStream == null)
        {
            return;
        }

        try
        {
            inputStream.close();
        }
        catch (Throwable e)
        {
            System.out.println(e.getMessage());
        }
    }

    public static void close(ZipFile zipFile)
    {
        if (zipFile == null)
        {
            return;
        }

        try
        {
            zipFile.close();
        }
        catch (Throwable e)
        {
            System.out.println(e.getMessage());
        }
    }

    protected void writeOutGraphicProperties(Element rootElement, ControlProgram controlProgram, NativeOutSerializerInteraction interaction)
    {
        // The directory is left out entirely when there are no graphic properties and no comment.
        if (controlProgram.getGraphicInfo().getGraphicProperties().isEmpty() && controlProgram.getGraphicInfo().getComments() == null)
        {
            return;
        }
        Element graphicPropertyDirectory = NativeFormatConstants.addDirectoryElement(rootElement, "graphic-properties");
        if (controlProgram.getGraphicInfo().getComments() != null)
        {
            graphicPropertyDirectory.setAttribute("comment", controlProgram.getGraphicInfo().getComments());
        }

        for (GraphicPropertyService.GraphicProperty graphicProperty : controlProgram.getGraphicInfo().getGraphicProperties())
        {
            writeOutPropertyHolder(graphicPropertyDirectory, graphicProperty);
        }
    }

    private void writeOutPropertyHolder(Element graphicPropertyDirectory, GraphicPropertyService.GraphicProperty graphicProperty)
    {
        // Properties whose microblock sits inside a multiblock have a non-empty path and are not
        // written; only top-level ones get a property element.
        String multiblockParentsPath = getMultiblockParentsPath(graphicProperty.getMultiblockHeritage());
        if( multiblockParentsPath.length()  != 0)
        {
            return;
        }
        Element graphicPropertyElement = new Element("property");
        graphicPropertyDirectory.addContent(graphicPropertyElement);

        if (multiblockParentsPath.length() != 0)
        {
            graphicPropertyElement.setAttribute("multiblock-path", multiblockParentsPath);
        }
        graphicPropertyElement.setAttribute("microblock-reference-name", graphicProperty.getMicroblock().getReferenceName());
        graphicPropertyElement.setAttribute("id", Long.toString(graphicProperty.getMicroblock().getUniqueID()));

        if (graphicProperty.getPath() != null)
        {
            graphicPropertyElement.setAttribute("target-path", graphicProperty.getPath().getPath());
            graphicPropertyElement.setAttribute("target-attribute", graphicProperty.getPath().getAttribute());
        }

        // An overriding GQL expression wins; otherwise one is taken from the microblock's property
        // at the target path, when there is a path.
        String gqlPath = graphicProperty.getOverridenGqlExpression();
        if (gqlPath != null)
        {
            graphicPropertyElement.setAttribute("gql-path", gqlPath);
        }
        else if (graphicProperty.getPath() != null)
        {
            GQLProperty gqlProperty = graphicProperty.getMicroblock().getGQLProperty(graphicProperty.getPath(), false);
            gqlPath = gqlProperty.getGqlExpression();
            if (gqlPath != null)
            {
                graphicPropertyElement.setAttribute("gql-path", gqlPath);
            }
        }
        if (graphicProperty.getType() != null)
        {
            graphicPropertyElement.setAttribute("type", graphicProperty.getType().toString());
        }

        if (graphicProperty.getViewBuilderControl() != null)
        {
            graphicPropertyElement.setAttribute("view-builder-control", graphicProperty.getViewBuilderControl());
        }

        if (graphicProperty.getComment() != null)
        {
            graphicPropertyElement.setAttribute("comment", graphicProperty.getComment());
        }
    }

    private void readInGraphicProperties(Element rootElement, ControlProgram controlProgram, NativeInSerializerInteraction interaction)
    {
        Element graphicPropertyDirectory = JDomUtility.getChild(rootElement, "DIR", "reference-name", "graphic-properties");
        if (graphicPropertyDirectory == null)
        {
            return;
        }
        // The comment is set even when absent, which leaves it null.
        String comment = graphicPropertyDirectory.getAttributeValue("comment");
        controlProgram.getGraphicInfo().setComments(comment);
        for (Object child : graphicPropertyDirectory.getChildren("property"))
        {
            Element graphicPropertyElement = (Element) child;
            readPropertyHolder(graphicPropertyElement, controlProgram, interaction);
        }
    }

    /**
     * A missing or non-numeric id makes parseLong throw, which ends the load through the catch in
     * serializeIn. A multiblock path that cannot be resolved is reported as fatal, but reading
     * goes on with the next property.
     */
    private void readPropertyHolder(Element graphicPropertyElement, ControlProgram controlProgram, NativeInSerializerInteraction interaction)
    {
        String path = graphicPropertyElement.getAttributeValue("target-path");
        String attribute = graphicPropertyElement.getAttributeValue("target-attribute");
        String type = graphicPropertyElement.getAttributeValue("type");
        String microblockReferenceName = graphicPropertyElement.getAttributeValue("microblock-reference-name");
        String multiblockParentsPath = graphicPropertyElement.getAttributeValue("multiblock-path");
        String idText = graphicPropertyElement.getAttributeValue("id");
        long id = Long.parseLong(idText);
        String control = graphicPropertyElement.getAttributeValue("view-builder-control");
        String comment = graphicPropertyElement.getAttributeValue("comment");

        PathInstance pathInstance = null;
        if (path  != null)
        {
            pathInstance = new PathInstance(path, attribute);
        }
        
        List<Multiblock> multiblockParentList = getMultiblockList(multiblockParentsPath, controlProgram);
        if (multiblockParentList == null)
        {
            interaction.reportSerializationError(new ErrorHolder("Failed to read in graphic property for '" + microblockReferenceName + "' (" + path + "). Could not locate parent multiblock (" + 
                multiblockParentsPath + ")", (String) null, ErrorLevel.FATAL));
        }
        else
        {
            graphicPropertyService.addPropertyForGraphic(pathInstance, type, control, microblockReferenceName, id, controlProgram, multiblockParentList, comment);
        }        
    }

    /**
     * Keys are written in sorted order, so the same properties always produce the same output;
     * null values are left out.
     */
    private void writeOutGeneralProperties(Element rootElement, ControlProgram controlProgram)
    {
        Element generalPropertiesRoot = new Element("DIR");
        generalPropertiesRoot.setAttribute("reference-name", "general-properties");
        rootElement.addContent(generalPropertiesRoot);
        
        for (String key : controlProgram.getSortedGeneralPropertyKeys())
        {
            String value = controlProgram.getGeneralProperty(key);

            if (value != null)
            {
                Element propertyElement = new Element("property");
                generalPropertiesRoot.addContent(propertyElement);
                propertyElement.setAttribute("key", key);
                propertyElement.setAttribute("value", value);
            }
        }
    }

    /**
     * Puts every key and value pair back, passing a missing attribute on as null.
     */
    private void readInOutGeneralProperties(Element rootElement, ControlProgram controlProgram)
    {
        Element generalPropertiesRoot = JDomUtility.getChild(rootElement, "DIR", "reference-name", "general-properties");
        if (generalPropertiesRoot == null)
        {
            return;
        }

        for (Object child : generalPropertiesRoot.getChildren("property"))
        {
            Element propertyElement = (Element) child;
            String key = propertyElement.getAttributeValue("key");
            String value = propertyElement.getAttributeValue("value");
            controlProgram.putGeneralProperty(key, value);
        }
    }

    /**
     * The directory is always written, even when no fixers were applied.
     */
    private void writeOutAppliedFixers(Element rootElement, ControlProgram controlProgram)
    {
        Element appliedFixersRoot = new Element("DIR");
        appliedFixersRoot.setAttribute("reference-name", "applied-fixers");
        rootElement.addContent(appliedFixersRoot);

        for (String fixerId : controlProgram.getFixersApplied())
        {
            Element propertyElement = new Element("fixer");
            appliedFixersRoot.addContent(propertyElement);
            propertyElement.setAttribute("fixer_id", fixerId);
        }
    }

    /**
     * Appends to the program's existing list rather than replacing it.
     */
    private void readInAppliedFixers(Element rootElement, ControlProgram controlProgram)
    {
        Element appliedFixersRoot = JDomUtility.getChild(rootElement, "DIR", "reference-name", "applied-fixers");
        if (appliedFixersRoot == null)
        {
            return;
        }

        for (Object child : appliedFixersRoot.getChildren("fixer"))
        {
            Element propertyElement = (Element) child;
            String fixerId = propertyElement.getAttributeValue("fixer_id");
            controlProgram.getFixersApplied().add(fixerId);
        }
    }

    /**
     * Only microblocks that are in the list being written keep their place in the edit order; each
     * is stored by unique ID.
     */
    protected void writeOutEditOrder(Element parentElement, LogicList itemsToSerialize, EditOrderContainer editOrderContainer)
    {
        Element editOrderElement = NativeFormatConstants.addDirectoryElement(parentElement, "edit-order");
        for (Microblock microblock : editOrderContainer.getEditOrder())
        {
            if (itemsToSerialize.getMicroblocks().contains(microblock))
            {
                Element orderElement = new Element("target");
                editOrderElement.addContent(orderElement);
                orderElement.setAttribute("id", Long.toString(microblock.getUniqueID()));
            }
        }
    }

    /**
     * Ids that are not found are skipped. The edit order is replaced even when no id resolved, but
     * a missing directory leaves it untouched.
     */
    private void readInEditOrder(Element parentElement, EditOrderContainer editOrderContainer)
    {
        List<Microblock> microblocks = new ArrayList<Microblock>();
        Element editOrderElement = JDomUtility.getChild(parentElement, "DIR", "reference-name", "edit-order");
        if (editOrderElement == null)
        {
            return;
        }

        for (Object child : editOrderElement.getChildren("target"))
        {
            Element element = (Element) child;
            String idText = element.getAttributeValue("id");
            long id = Long.parseLong(idText);
            Microblock microblock = editOrderContainer.getMicroblock(id);
            if (microblock != null)
            {
                microblocks.add(microblock);
            }
        }

        editOrderContainer.getEditOrder().clear();
        editOrderContainer.getEditOrder().addAll(microblocks);
    }

    /**
     * Only microblocks in the list being written are kept, and the show-first flag is stored on
     * the directory element itself.
     */
    protected void writeOutMenuOrder(Element parentElement, LogicList itemsToSerialize, RnetMenuOrderContainer rnetMenuOrderContainer)
    {
        Element editOrderElement = NativeFormatConstants.addDirectoryElement(parentElement, "rnet-menu-order");
        for (Microblock microblock : rnetMenuOrderContainer.getRnetMenuOrder())
        {
            if (itemsToSerialize.getMicroblocks().contains(microblock))
            {
                Element orderElement = new Element("target");
                editOrderElement.addContent(orderElement);
                orderElement.setAttribute("id", Long.toString(microblock.getUniqueID()));
            }
        }

        editOrderElement.setAttribute("show-first-value-for-10-seconds",
                                      Boolean.toString(rnetMenuOrderContainer.showFirstValueOnSensorFor10Seconds()));
    }

    /**
     * Clears the menu order first. A file without the directory gets a rebuilt order of every
     * microblock, while a file with it resolves ids through the map filled while microblocks were
     * read, skipping unknown ids.
     */
    private void readInMenuOrder(Element parentElement, ControlProgram controlProgram, HashMap<Long, Microblock> idToMicroblockMap)
    {
        controlProgram.getRnetMenuOrder().clear();
        Element menuOrderElement = JDomUtility.getChild(parentElement, "DIR", "reference-name", "rnet-menu-order");

        if(menuOrderElement==null)  // old equipment file
        {
            upgradeMenuOrder(controlProgram, controlProgram.getLogicBlock());
            return;
        }

        // Defaults to true when the attribute is absent.
        boolean showFirstValueFor10Seconds = JDomUtility.getAttributeAsBoolean(menuOrderElement, "show-first-value-for-10-seconds", true);

        controlProgram.setShowFirstValueOnSensorFor10Seconds(showFirstValueFor10Seconds);

        for (Object child : menuOrderElement.getChildren("target"))
        {
            Element element = (Element) child;
            String idText = element.getAttributeValue("id");
            long id = Long.parseLong(idText);
            Microblock microblock = idToMicroblockMap.get(id);
            if (microblock != null)
            {
                controlProgram.getRnetMenuOrder().add(microblock);
            }
        }
    }

    /**
     * Adds the list's microblocks in list order, then recurses into each multiblock, so the
     * contents of nested blocks follow the whole parent level.
     */
    private void upgradeMenuOrder(RnetMenuOrderContainer rnetMenuOrderContainer, LogicBlock logicBlock)
    {
        rnetMenuOrderContainer.getRnetMenuOrder().addAll(logicBlock.getLogicList().getMicroblocks());
        Iterator<Multiblock> multiblockIterator = logicBlock.getLogicList().getMultiblocks().iterator();
        while (multiblockIterator.hasNext())
        {
            Multiblock multiblock = multiblockIterator.next();
            upgradeMenuOrder(rnetMenuOrderContainer, multiblock.getLogicBlock());
        }
    }

    /**
     * Writes the user-selected execution order in full, without filtering it by the list being
     * written.
     */
    protected void writeOutExecutionOrder(Element rootElement, ControlProgram controlProgram, NativeOutSerializerInteraction interaction)
    {
        Element editOrderElement = NativeFormatConstants.addDirectoryElement(rootElement, "execution-order");
        for (Object obj : controlProgram.getUserSelectedExecutionOrder())
        {
            Microblock microblock = (Microblock) obj;
            Element orderElement = new Element("target");
            editOrderElement.addContent(orderElement);
            orderElement.setAttribute("id", Long.toString(microblock.getUniqueID()));
        }

    }

    /**
     * Resolves ids through the container; the program's order is only replaced when at least one
     * id resolved.
     */
    private void readInExecutionOrder(Element rootElement, ControlProgram controlProgram, EditOrderContainer editOrderContainer)
    {
        List<Microblock> microblocks = new ArrayList<Microblock>();
        Element executionOrderElement = JDomUtility.getChild(rootElement, "DIR", "reference-name", "execution-order");
        if (executionOrderElement == null)
        {
            return;
        }

        for (Object child : executionOrderElement.getChildren("target"))
        {
            Element element = (Element) child;
            String idText = element.getAttributeValue("id");
            long id = Long.parseLong(idText);
            Microblock microblock = editOrderContainer.getMicroblock(id);
            if (microblock != null)
            {
                microblocks.add(microblock);
            }
        }

        if (!microblocks.isEmpty())
        {
            controlProgram.setUserSelectedExecutionOrder(microblocks);
        }
    }

    /**
     * Joins reference names with a slash, so multiblocks A then B give "A/B"; null gives an empty
     * string.
     */
    private String getMultiblockParentsPath(List<Multiblock> multiblockList)
    {
        if (multiblockList == null)
        {
            return "";
        }
        StringBuilder buffer = new StringBuilder();
        for (Iterator<Multiblock> iterator = multiblockList.iterator(); iterator.hasNext();)
        {
            Multiblock multiblock = iterator.next();

            buffer.append(multiblock.getReferenceName());
            if (iterator.hasNext())
            {
                buffer.append("/");
            }
        }
        return buffer.toString();
    }

    /**
     * Walks the path from the top logic block, one multiblock per segment. A null path means top
     * level and gives an empty list, and any name not found gives null.
     */
    private List<Multiblock> getMultiblockList(String multiblockPath, ControlProgram controlProgram)
    {
        List<Multiblock> multiblocks = new ArrayList<Multiblock>();
        if (multiblockPath == null)
        {
            // Not in a multiblock
            return multiblocks;
        }
        
        LogicBlock currentLogicBlock = controlProgram.getLogicBlock();

        StringTokenizer tokenizer = new StringTokenizer(multiblockPath, "/", false);
        while (tokenizer.hasMoreTokens())
        {
            String referenceName = tokenizer.nextToken();
            // The cast assumes that every segment names a multiblock.
            Multiblock multiblock = (Multiblock) currentLogicBlock.getLogicList().getMicroblock(referenceName);
            if (multiblock == null)
            {
                // not found
                return null;
            }
            multiblocks.add(multiblock);
            
            currentLogicBlock = multiblock.getLogicBlock();
        }
        
        return multiblocks;
    }

    /**
     * Returns the description of the file, reading only the info entry
     */
    public String getDescriptionFromFile(File file)
    {
        String description = null;

        SAXBuilder builder = createSafeBuilder();

        DataInputter dataInputter = null;
        try
        {
            // Signature state is not checked here. Any failure, including a missing description
            // element, is printed, and null is returned.
            dataInputter = getDataInputter(file, new LogicBuilderInputterInteraction());

            EntryInputStreamInfo entryInputStreamInfo = dataInputter.getInputStream(nativeSerializerInfo.getInfoXMLEntryPath());
            if (entryInputStreamInfo!=null)
            {
                Document doc = builder.build(entryInputStreamInfo.inputStream);
                Element rootElement = doc.getRootElement();
                Element descriptionElement = rootElement.getChild("description");
                description = descriptionElement.getAttributeValue("value");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // The inputter is closed in every case, including after a failure.
            if (dataInputter != null)
            {
                try
                {
                    dataInputter.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        return description;
    }

    public String getReasonFileNameIsIllegal(LanguageInfo languageInfo, String fileNameSansExtension)
    {
        // Uses the compiled serializer's rule, with pound signs not allowed.
        return CompiledSerializer.isFileNameLegalStatic(languageInfo, fileNameSansExtension, false);
    }

    public String correctIllegalFileName(String fileNameSansExtension)
    {
        return CompiledSerializer.correctIllegalFileNameStatic(fileNameSansExtension);
    }

    /**
     * A null reason means the name is legal; otherwise the user is warned with the reason and the
     * save stops.
     */
    private boolean checkFileNameValidityAndWarnUser(File file, NativeOutFileSerializerInteraction interaction)
    {
        String reasonFileNameIsIllegal
                = CompiledSerializer.isFileNameLegalStatic(interaction.getLanguageInfo(), file.getName(), interaction.allowPoundSignsInFileName());

        if (reasonFileNameIsIllegal == null)
        {
            return true;
        }

        interaction.warnUserFileNameIsIllegal(file.getName(), reasonFileNameIsIllegal);

        return false;
    }

    /**
     * Writes the icon under icon/ in the format named by its file extension, so "logo.png" is
     * written as PNG. A failure is only printed.
     */
    private void writeOutAlternateIconImage(DataOutputter dataOutputter, ControlProgram controlProgram)
    {
        EquipmentIconUtility.EquipmentIcon alternateEquipmentIcon = controlProgram.getAlternateEquipmentIcon();
        if (alternateEquipmentIcon == null || !Feature.CustomControlProgramIcon.isSupported())
        {
            return;
        }

        String entryName = "icon/" + alternateEquipmentIcon.getImageName();

        try
        {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            String extension = Utility.getFileNameExtension(alternateEquipmentIcon.getImageName());
            ImageIO.write(alternateEquipmentIcon.getImage(), extension, outputStream);
            byte[] buffer = outputStream.toByteArray();
            outputStream.close();

            dataOutputter.writeEntry(entryName, buffer);
        }
        catch (Exception e)
        {
            // the save goes on without the icon image
            e.printStackTrace();
        }
    }

    /**
     * A missing name or entry gives null without any report, and an unreadable image gives a
     * warning; ImageIO.read also returns null for data it cannot decode.
     */
    private BufferedImage readInAlternateIconImage(DataInputter dataInputter,
                                                   String imageName,
                                                   NativeInSerializerInteraction interaction)
    {
        if (imageName == null)
        {
            return null;
        }

        String entryName = "icon/" + imageName;
        EntryInputStreamInfo inputStreamInfo = dataInputter.getInputStream(entryName);

        if (inputStreamInfo == null)
        {
            return null;
        }

        BufferedImage bufferedImage;

        try
        {
            bufferedImage = ImageIO.read(inputStreamInfo.inputStream);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            interaction.reportSerializationError(new ErrorHolder("Failed to read in equipment icon", e, ErrorLevel.WARNING));
            return null;
        }

        return bufferedImage;
    }

    /**
     * Collects signature results from the signed inputter; no signatures at all, or any mismatch,
     * makes the archive invalid.
     */
    protected class NativeSignedZipStreamInputterInteraction extends LogicBuilderInputterInteraction
    {
        boolean signatureNotFound = false; //flag to see if a signature was ever found
        boolean invalidSignature = false; //flag to see if any signatures were invalid
        SerializeErrorInteraction interaction;

        public NativeSignedZipStreamInputterInteraction(SerializeErrorInteraction interaction)
        {
            this.interaction = interaction;
        }

        public boolean isInvalidSignature()
        {
            return invalidSignature;
        }

        public boolean isSignatureNotFound()
        {
            return signatureNotFound;
        }

        public boolean isOverallValid()
        {
            return !signatureNotFound && !invalidSignature;
        }

        public void noSignaturesFound()
        {
            signatureNotFound = true;
        }

        /**
         * Marks the archive invalid and adds the entry path to the interaction's existing mismatch
         * holder when there is one.
         */
        public void  signatureMismatch(String entryPath)
        {
            invalidSignature = true;
            SignatureMismatchErrorHolder errorHolder = (SignatureMismatchErrorHolder) interaction.getErrorHolder("native-signature-mismatch");
            if(errorHolder == null)
            {
                errorHolder = new SignatureMismatchErrorHolder();
            }
            errorHolder.addInvalidEntry(entryPath);
        }
    }

    /**
     * Passes modified type 8 when the two versions differ, for example a file last saved as 6.0
     * whose file format version now reads 7.0.
     */
    private void setModifiedFromVersion(ControlProgram controlProgram)
    {
        if(controlProgram.getVersionInfo().getLastSavedFileFormatVersion() != controlProgram.getVersionInfo().getFileFormatVersion())
        {
            controlProgram.setModified(false, 8);
        }
    }

    /**
     * Runs the static check without the compiled-entry test and reports one fatal message, adding
     * that the earlier version is intact when a backup exists.
     */
    protected boolean verifyFileValidity(File file, File backupFile, NativeOutFileSerializerInteraction interaction)
    {
        boolean success = verifyFileValidity(file, false);
        if(success)
        {
            return true;
        }

        String errorMessage = "An unexpected error occured during save. You may want to try saving again or save to a different file/location.";

        if (backupFile != null)
        {
            errorMessage = errorMessage + " The last-saved version of your file is in still intact.";
        }

        interaction.reportSerializationError(new ErrorHolder(errorMessage, ErrorLevel.FATAL));

        return false;
    }

    /**
     * Valid only when the signatures check out, source/info.xml and source/source.xml exist, and,
     * with checkIfCompiled, the compiled entry exists, such as Pump.xml for Pump.equipment. These
     * entry names are fixed here rather than taken from the info object, and any exception means
     * invalid.
     */
    public static boolean verifyFileValidity(File file, boolean checkIfCompiled)
    {
        FileInputStream inputStream = null;
        try
        {
            inputStream = new FileInputStream(file);

            SignedZipStreamInputterInteraction interaction = new LogicBuilderInputterInteraction();

            DataInputter dataInputter = getDataInputter(file, interaction);

            boolean validSigsInZip = interaction.isValid();
            boolean infoXmlExists = verifyEntry(dataInputter, "source/info.xml");
            boolean sourceXmlExists = verifyEntry(dataInputter, "source/source.xml");
            boolean compiledIfNeeded = true;
            if(checkIfCompiled)
            {
                String compiledFileName = Utility.getFileNameMinusExtension(file.getName()) + ".xml";
                compiledIfNeeded = verifyEntry(dataInputter, compiledFileName);
            }

            return validSigsInZip && infoXmlExists && sourceXmlExists && compiledIfNeeded;
        }
        catch (Exception e)
        {
            // indicates an invalid file
            return false;
        }
        finally
        {
            FileHelper.closeQuiet(inputStream);
        }
    }

    private static boolean verifyEntry(final DataInputter dataInputter, String entryName)
    {
        return dataInputter.getInputStream(entryName) != null;
    }

    /**
     * Creates the DataInputter object from the zip file
     */
    protected static DataInputter getDataInputter(File file, SignedZipStreamInputterInteraction interaction) throws Exception
    {
        // Streams the file's zip through a SecureSignedZipStreamDataInputter that reports to the
        // given interaction; the caller must close the inputter.
        FileInputStream fileInputStream = new FileInputStream(file);
        BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
        ZipInputStream zipInputStream = new ZipInputStream(bufferedInputStream);

        return new SecureSignedZipStreamDataInputter(zipInputStream, interaction);
    }

    /**
     * Creates the DataOutputter for the given control program. It checks the encryption type on the
     * control program to see if it should use an encrypted or unencrypted DataOutputter.
     */
    protected DataOutputterEx getDataOutputter(File file, ControlProgram controlProgram) throws Exception
    {
        if(FileSerializationService.isEncryptedFileFormat(controlProgram))
        {
            return getEncryptedDataOutputter(file);
        }

        return getUnencryptedDataOutputter(file);
    }

    protected DataOutputterEx getEncryptedDataOutputter(File file) throws Exception
    {
        // Creates any missing parent directories before the file is opened.
        file.getParentFile().mkdirs();

        FileOutputStream outputStream = new FileOutputStream(file);
        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream);
        ZipOutputStream zipOutputStream = new ZipOutputStream(bufferedOutputStream);

        return new SecureSignedZipStreamDataOutputter(zipOutputStream);
    }

    protected DataOutputterEx getUnencryptedDataOutputter(File file) throws Exception
    {
        FileOutputStream outputStream = new FileOutputStream(file);
        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream);
        ZipOutputStream zipOutputStream = new ZipOutputStream(bufferedOutputStream);

        SignedZipStreamDataOutputter signedZipStreamDataOutputter = new SignedZipStreamDataOutputter(zipOutputStream);
        return new UnsecureDataOutputter(signedZipStreamDataOutputter);
    }

    /**
     * Reads in the marker for the equipment file. The marker contains the file's permissions
     * @param source
     */
    private Marker readInMarker(DataInputter dataInputter, SerializeErrorInteraction interaction, SerializationContext serializationContext, Source source)
    {
        try
        {
            // A null marker is reported as a file in an illegal state.
            Marker marker = Manager.getPermissionsMarkerFromDataInputter(dataInputter, ProcessIdentity.Equipment, source.getSourceType());

            if (marker == null)
            {
                // Did not get a marker
                interaction.reportSerializationError(new ErrorHolder(interaction.getLanguageInfo().getText("permissions.file-illegal-state.message"), ErrorLevel.FATAL));
                return null;
            }

            // If during a discovery, we can do whatever we need to do in discovery
            if(serializationContext.equals(SerializationContext.IsDiscovery) &&
               Manager.isPermitted(PermissionsType.PermitUpload, marker))
            {
                return marker;
            }

            // passed the marker, but do we have permission to edit?
            if(!Manager.isPermitted(PermissionsType.PermitEdit, marker) &&
               !serializationContext.equals(SerializationContext.AllAccessTool))
            {
                String message = MessageManager.getPermissionDeniedMessage(marker, PermissionsType.PermitEdit, interaction.getLanguageInfo());
                interaction.reportSerializationError(new ErrorHolder(message,
                                                                     ErrorLevel.FATAL,
                                                                     ErrorType.NotPermitted));
                return null;
            }

            // Special Permissions flag that says that every file must have permissions set or else we refuse to open it.
            if(serializationContext.overrideRequiresPermissions() || !Feature.RequiresPermissions.isSupported() || !marker.isAutoGenerated())
            {
                return marker;
            }

            interaction.reportSerializationError(new ErrorHolder("Cannot open this file. The version of this file is not supported by " + applicationContext.getApplicationName() + ".",
                                                                 ErrorLevel.FATAL,
                                                                 ErrorType.RequiredPermissionsMissing));

            return null;
        }
        catch (Exception e)
        {
            // Any exception while reading permissions is reported, and null is returned.
            interaction.reportSerializationError(new ErrorHolder("Could not determine permissions.", e, ErrorLevel.FATAL));
        }

        return null;
    }

    /**
     * Unencrypted programs write no marker. For encrypted ones the program's own marker gains
     * PermitSeeLogic if it is missing before being written, so the program keeps that permission
     * after the save.
     */
    protected boolean writeOutMarker(DataOutputterEx dataOutputter, ControlProgram controlProgram, SerializeErrorInteraction interaction)
    {
        if(!FileSerializationService.isEncryptedFileFormat(controlProgram))
        {
            return true;
        }

        try
        {
            Marker marker = controlProgram.getMarker();
            marker.addPermissionIfMissing(PermissionsType.PermitSeeLogic);

            Manager.serializeOut(marker, dataOutputter);
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            interaction.reportSerializationError(new ErrorHolder("Could not determine permissions.", e, ErrorLevel.FATAL));
        }

        return false;
    }

    protected boolean writeOutVersionText(DataOutputterEx dataOutputter, ControlProgram controlProgram, SerializeErrorInteraction interaction)
    {
        // With no format version recorded, programs last saved by exactly NativeSerializer or
        // SymbolSerializer are labelled as having permissions and all others, subclasses included,
        // as not; the label is the localized text of the format key.
        VersionText.VersionInfo versionInfo = new VersionText.VersionInfo()
        {
            @Override
            public String getFileVersion()
            {
                FormatVersion formatVersion = controlProgram.getFormatVersion();

                if(formatVersion == null)
                {
                    Class serializerClass = controlProgram.getLastFileSerializerClass();
                    if(serializerClass != NativeSerializer.class && serializerClass != SymbolSerializer.class)
                    {
                        formatVersion = FormatVersion.WithoutPermissions;
                    }
                    else
                    {
                        formatVersion = FormatVersion.WithPermissions;
                    }
                }
                return interaction.getLanguageInfo().getText(formatVersion.getKey());
            }
        };

        String versionText = VersionText.getVersionText(versionInfo);

        try
        {
            // Written as plain bytes in the platform default charset.
            dataOutputter.writeEntry("version.txt", versionText.getBytes());
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            interaction.reportSerializationError(new ErrorHolder("Could not write out version text.", e, ErrorLevel.FATAL));
        }

        return false;
    }

    /**
     * A wire counts as changed if the optimizer says not to keep it or its joint count changes,
     * for example from 5 joints to 3. Each logic list with a change has its tracked wires
     * reconnected, and any change marks the program modified with type 2, the structure bit.
     */
    private void optimizeWires(Modifiable modifiable, WireReaderWriter.WireOptimizeTracker wireOptimizerTracker)
    {
        boolean madeAnyChanges = false;

        for(LogicList logicList : wireOptimizerTracker.getLogicLists())
        {
            boolean madeChangesToThisLogicList = false;
            List<Wire> wiresToOptimize = wireOptimizerTracker.getWiresForLogicList(logicList);

            for(Wire wire : wiresToOptimize)
            {
                int sizeBefore = wire.getJointCount();
                boolean shouldKeep = WireOptimizer.optimizeJoints(wire);
                int sizeAfter = wire.getJointCount();
                if(shouldKeep && sizeAfter==sizeBefore)
                {
                    continue;
                }

                madeChangesToThisLogicList = true;
                madeAnyChanges = true;
            }

            if(madeChangesToThisLogicList)
            {
                // The tracked wires are placed in a temporary list so their connections can be
                // broken and remade against the real list.
                LogicListInstance sourceList = new LogicListInstance();
                sourceList.addWires(wiresToOptimize);
                ConnectionAssistant.breakAndRemakeConnections(sourceList, logicList);
            }
        }

        if(madeAnyChanges)
        {
            modifiable.setModified(true, 2);
        }
    }

    private void writeOutCustomChoices(Element rootElement, ExtraSerializationInfo extraSerializationInfo, NativeOutSerializerInteraction interaction)
    {
        // Nothing is written when no custom choices were gathered while the document was built.
        if(!extraSerializationInfo.hasCustomChoices())
        {
            return;
        }

        Element customChoicesRootElement = new Element("DIR");
        customChoicesRootElement.setAttribute("reference-name", "customized-choices");
        rootElement.addContent(customChoicesRootElement);

        Map<String, List<Choice>> customChoices = extraSerializationInfo.getCustomChoices();
        for (String key : customChoices.keySet())
        {
            Element keyElement = new Element("key");
            keyElement.setAttribute("value", key);
            customChoicesRootElement.addContent(keyElement);

            List<Choice> choices = customChoices.get(key);
            for (Choice choice : choices)
            {
                Element choiceElement = new Element("choice");
                keyElement.addContent(choiceElement);
                choiceElement.setAttribute("display-name", choice.getResourceKey());
                choiceElement.setAttribute("value", choice.getValue());
            }
        }
    }

    /**
     * Restores customized choices into the shared choice lord. Only keys that already have a
     * user-defined choice are touched, and only values not already present are added through the
     * editor, which is saved at the end in every case.
     */
    private void readCustomChoices(Element rootElement, NativeInSerializerInteraction interaction)
    {
        Element customChoicesRootElement = JDomUtility.getChild(rootElement, "DIR", "reference-name", "customized-choices");
        if (customChoicesRootElement == null)
        {
            return;
        }

        ChoiceService choiceService = serviceDirector.getService(ChoiceService.class);
        ChoiceEditor choiceEditor = choiceService.createChoiceEditor(librarian.getChoiceLord());

        List keyElements = customChoicesRootElement.getChildren("key");
        for (Object keyElementObject : keyElements)
        {
            Element keyElement = (Element) keyElementObject;

            String key = keyElement.getAttributeValue("value");
            ChoiceEditor.UserChoice userChoice = choiceEditor.getUserDefinedChoice(key);

            if (userChoice != null)
            {
                List choiceElements = keyElement.getChildren("choice");
                for (Object choiceElementObject : choiceElements)
                {
                    Element choiceElement = (Element) choiceElementObject;

                    String displayName = choiceElement.getAttributeValue("display-name");
                    String value = choiceElement.getAttributeValue("value");

                    if(choiceEditor.getUserDefinedChoice(userChoice, value) == null)
                    {
                        choiceEditor.addChoiceFromUser(userChoice, interaction.getLanguageInfo(), new ReadInAddChoiceInteraction(displayName, value));
                    }
                }
            }
        }
        choiceEditor.save();
    }

    /**
     * Answers the editor's prompt with the stored value and display name; once an error has been
     * reported, the next prompt cancels the edit.
     */
    private class ReadInAddChoiceInteraction implements ChoiceEditor.AddChoiceInteraction
    {
        private boolean isAlreadyDefined;
        private String displayName;
        private String value;

        private ReadInAddChoiceInteraction(String displayName, String value)
        {
            // the display name will be the custom display name if the choice was customized or the resource key
            // if they were using the default display name
            this.displayName = displayName;
            this.value = value;
        }

        public void promptForNewName(ChoiceEditor.ChoicePropertyEditor editor, String valueHeaderText)
        {
            if(isAlreadyDefined)
            {
                editor.editingComplete(false);
                return;
            }

            editor.getKeyValueField().setValue(value);
            editor.getDisplayNameField().setValue(displayName);

            editor.editingComplete(true);
        }

        public void displayErrorMessage(String message, ChoiceEditor.AddChoiceError addChoiceError)
        {
            isAlreadyDefined = true;
        }
    }
}
