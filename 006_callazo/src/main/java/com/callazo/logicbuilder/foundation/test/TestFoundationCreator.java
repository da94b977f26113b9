/*
 * Sets up a test environment around a Foundation and gives tests one-call helpers that drive the
 * same editors and services a user would: adding microblocks, wires, labels and figures,
 * selecting, moving, deleting, merging, pasting, undoing, compiling, saving, reopening and
 * simulating. The creator passes itself as the editor, modification, serialization-error,
 * design-time and comparison callback, so errors reported through its serialization and comparison
 * callbacks become AssertionFailedErrors. The root librarian and the internationalization lord are
 * static and carry over from one instance to the next. A test run builds them once unless
 * forceLibrarianReinstantiationNextTime, the alternate-licensing helpers or
 * resetAlternateLicensing clear them. Build an instance first, create control programs through it,
 * and call performCleanup at the end, after which its foundation is gone. Static helpers check
 * junction connections, list contents, property values and compiled XML.
 */
package com.callazo.logicbuilder.foundation.test;

import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.foundation.JDomUtility;
import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.green.common.foundation.RemoteAuthentication;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.glyph.GlyphSet;
import com.callazo.green.common.foundation.graphics.patterns.FillPattern;
import com.callazo.green.common.foundation.graphics.patterns.PatternLord;
import com.callazo.green.common.foundation.graphics.patterns.StrokePattern;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageFontRelations;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.languages.ResourceLookup;
import com.callazo.green.common.foundation.languages.ResourceLord;
import com.callazo.green.common.foundation.permissions.License;
import com.callazo.green.common.foundation.permissions.Manager;
import com.callazo.green.common.foundation.serialize.DataInputter;
import com.callazo.green.common.foundation.serialize.EntryInputStreamInfo;
import com.callazo.green.common.foundation.serialize.FormatVersion;
import com.callazo.green.common.foundation.serialize.LogicBuilderInputterInteraction;
import com.callazo.green.common.foundation.serialize.SecureSignedZipStreamDataInputter;
import com.callazo.green.common.foundation.serialize.SignedZipStreamDataOutputter;
import com.callazo.green.common.foundation.serialize.SignedZipStreamInputterInteraction;
import com.callazo.green.common.foundation.serialize.UnsecureDataOutputter;
import com.callazo.green.common.foundation.serialize.ZipStreamDataInputter;
import com.callazo.green.gcp.simulator.SimulationValue;
import com.callazo.logicbuilder.foundation.CompoundMemento;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.GlyphLordPlus;
import com.callazo.logicbuilder.foundation.LibrarianInstance;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.LogicBuilderVersion;
import com.callazo.logicbuilder.foundation.LogicListCompareInteraction;
import com.callazo.logicbuilder.foundation.LogicListInstance;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.OSpaceCalculator;
import com.callazo.logicbuilder.foundation.SelectionLord;
import com.callazo.logicbuilder.foundation.Type;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.contexts.LogicBuilderApplicationContext;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.figures.ArcFigure;
import com.callazo.logicbuilder.foundation.figures.ConditionalFigure;
import com.callazo.logicbuilder.foundation.figures.EllipseFigure;
import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.figures.ImageFigure;
import com.callazo.logicbuilder.foundation.figures.LineFigure;
import com.callazo.logicbuilder.foundation.figures.PolygonFigure;
import com.callazo.logicbuilder.foundation.figures.RectangleFigure;
import com.callazo.logicbuilder.foundation.figures.TextFigure;
import com.callazo.logicbuilder.foundation.interfaces.Boundable;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Definitionable;
import com.callazo.logicbuilder.foundation.interfaces.DefinitionableEditor;
import com.callazo.logicbuilder.foundation.interfaces.DesignTimeEnabled;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.LockedFromUser;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.LogicListVisitor;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.PropertyDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.interfaces.PropertyInfo;
import com.callazo.logicbuilder.foundation.interfaces.RnetMenuOrderContainer;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.junction.JunctionContainer;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.MicroblockInstanceDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.microblock.MultiblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.Receptacle;
import com.callazo.logicbuilder.foundation.microblock.compiler.CompileVersion;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownProperty;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.serialize.BasicSerializeErrorInteraction;
import com.callazo.logicbuilder.foundation.serialize.CouldNotReadPropertyError;
import com.callazo.logicbuilder.foundation.serialize.FileAndFormat;
import com.callazo.logicbuilder.foundation.serialize.FileFilterEx;
import com.callazo.logicbuilder.foundation.serialize.SerializeErrorInteraction;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledSerializer;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.ReferenceNameMangler;
import com.callazo.logicbuilder.foundation.serialize.nativecompiledformat.NativeCompiledSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.SerializationContext;
import com.callazo.logicbuilder.foundation.serialize.symbolformat.SymbolSerializer;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.XeikonSerializer;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.readerwriters.MicroblockReaderWriter;
import com.callazo.logicbuilder.foundation.services.AddArcEditor;
import com.callazo.logicbuilder.foundation.services.AddEllipseEditor;
import com.callazo.logicbuilder.foundation.services.AddImageEditor;
import com.callazo.logicbuilder.foundation.services.AddLabelEditor;
import com.callazo.logicbuilder.foundation.services.AddLineEditor;
import com.callazo.logicbuilder.foundation.services.AddMicroblockEditor;
import com.callazo.logicbuilder.foundation.services.AddRectangleEditor;
import com.callazo.logicbuilder.foundation.services.AddTextEditor;
import com.callazo.logicbuilder.foundation.services.AddWireEditor;
import com.callazo.logicbuilder.foundation.services.ChoiceEditor;
import com.callazo.logicbuilder.foundation.services.ChoiceService;
import com.callazo.logicbuilder.foundation.services.ChoicesFilterEditor;
import com.callazo.logicbuilder.foundation.services.CloseControlProgramService;
import com.callazo.logicbuilder.foundation.services.CopyService;
import com.callazo.logicbuilder.foundation.services.CreateMultiblockService;
import com.callazo.logicbuilder.foundation.services.DeleteService;
import com.callazo.logicbuilder.foundation.services.EditOrderEditor;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.FileSerializationService;
import com.callazo.logicbuilder.foundation.services.GraphicPropertiesForMicroblockEditor;
import com.callazo.logicbuilder.foundation.services.GraphicPropertyService;
import com.callazo.logicbuilder.foundation.services.MergeEditor;
import com.callazo.logicbuilder.foundation.services.MergeService;
import com.callazo.logicbuilder.foundation.services.MoveService;
import com.callazo.logicbuilder.foundation.services.MultiblockShapeService;
import com.callazo.logicbuilder.foundation.services.NewService;
import com.callazo.logicbuilder.foundation.services.OrderedMicroblockListService;
import com.callazo.logicbuilder.foundation.services.PasteService;
import com.callazo.logicbuilder.foundation.services.ReroutingMoveEditor;
import com.callazo.logicbuilder.foundation.services.SelectionEditor;
import com.callazo.logicbuilder.foundation.services.SelectionService;
import com.callazo.logicbuilder.foundation.services.SimulationService;
import com.callazo.logicbuilder.foundation.services.ValueSetEditor;
import com.callazo.logicbuilder.foundation.services.ValueSetService;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.services.undo.UndoLord;
import com.callazo.logicbuilder.foundation.services.undo.UndoService;
import com.callazo.logicbuilder.foundation.simulator.SimulationEditor;
import com.callazo.logicbuilder.foundation.validation.ControlProgramPropertyValidation;
import com.callazo.logicbuilder.foundation.validation.ValidationService;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifierLord;
import com.callazo.logicbuilder.userinterface.graphical.simulator.SimulationPainterLord;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import junit.framework.Assert;
import junit.framework.AssertionFailedError;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/*
 * A test class to handle complex test initialization and provide
 * some convenience methods for working with the foundation
 */
public class TestFoundationCreator implements EditorInteraction, Modifiable, SerializeErrorInteraction, DesignTimeEnabled, LogicListCompareInteraction, LanguageLocaleCorrelator {
    /**
     * The Foundation this creator drives. It is assigned by the external-foundation constructor or
     * created in initialize, and performCleanup sets it to null.
     */
    private Foundation foundation;
    /**
     * Cached from the foundation in initialize and used by most add, validate and property
     * helpers; getServiceDirector instead asks the foundation on every call.
     */
    private ServiceDirector serviceDirector;
    /**
     * Set by editingStopped and cleared only by resetEditStopped, so a test can check whether any
     * editor finished between two points in the test.
     */
    private boolean editStopped;
    /**
     * English language info built in initialize; it is handed to serializers and used to format
     * every error message this class reports.
     */
    private LanguageInfo languageInfo;
    /**
     * The default value set from a fresh ValueSetIdentifierLord, used when creating editors unless
     * a caller supplies another identifier.
     */
    private ValueSetIdentifier valueSetIdentifier;
    /**
     * Static so the librarian obtained from the first Foundation is passed into every later one;
     * null means the next initialize starts without one and loads the test definitions.
     */
    private static LibrarianInstance rootLibrarian;

    // Localization
    private static InternationalizationLord internationalizationLord;
    /**
     * Singleton lookup for the fill and stroke patterns applied by setFigureInfo.
     */
    private PatternLord patternLord = PatternLord.getInstance();
    /**
     * Optional second EditorInteraction; when set, needsRepainting and editingStopped forward to
     * it before recording their own state.
     */
    private EditorInteraction overriddenEditorInteraction;
    /**
     * Read by the anonymous RemoteAuthentication only when authenticate runs, so values given to
     * setRemoteAuthentication after construction still take effect.
     */
    private String remoteAuthenticationPrivateAuthorization;
    private String remoteAuthenticationPublicAuthorization;
    /**
     * The region from the latest needsRepainting call, overwritten each time and null until the
     * first call.
     */
    private DirtyRegion lastNeedsRepaintingDirtyRegion;
    /**
     * The region from the latest editingStopped call, overwritten each time.
     */
    private DirtyRegion lastEditingStoppedDirtyRegion;
    /**
     * True when built around a caller's Foundation; initialize then leaves the lord's observers in
     * place instead of clearing them.
     */
    private boolean wasInitializedByExternalFoundation = false;
    /**
     * One-shot flag read and cleared in initialize, so only the next construction rebuilds the
     * root librarian.
     */
    private static boolean forceLibrarianReinstantiationNextTime = false;


    /**
     * Builds its own Foundation on a new LogicBuilderApplicationContext.
     */
    public TestFoundationCreator() {
        this(new LogicBuilderApplicationContext());
    }

    /**
     * Constructs its own Foundation from the given context, then checks that the shared root
     * librarian holds no multiblock definitions left behind by earlier tests.
     */
    public TestFoundationCreator(Foundation.ApplicationContext applicationContext) {
        wasInitializedByExternalFoundation = false;
        initialize(applicationContext);
        validateMicroblockDefinitionsAreUnchanged();
        validateRootLibrarianHasNoCustomMicroblocks();
    }

    /**
     * Wraps an existing Foundation. Because the foundation and the static internationalization
     * lord are assigned before initialize runs, initialize skips both creating the lord and
     * constructing a Foundation.
     */
    public TestFoundationCreator(Foundation foundation, InternationalizationLord internationalizationLord) {
        this.wasInitializedByExternalFoundation = true;
        this.foundation = foundation;
        TestFoundationCreator.internationalizationLord = internationalizationLord;
        initialize(foundation.getApplicationContext());
        validateMicroblockDefinitionsAreUnchanged();
        validateRootLibrarianHasNoCustomMicroblocks();
    }

    /**
     * Prepares shared state in a fixed order: decide whether test definitions must be loaded, make
     * sure the language lord exists, switch to English, build the Foundation if none was given,
     * capture its librarian and services, then apply format and choice defaults.
     */
    private void initialize(Foundation.ApplicationContext applicationContext) {
        // The assignment comes before any Foundation is constructed below, so the switch is
        // already off when that Foundation is built.
        ValidationService.shouldStartValidationService = false;     // Don't start the validation service.
        // Honors a pending forceLibrarianReinstantiationNextTime by dropping the shared librarian
        // exactly once.
        if (forceLibrarianReinstantiationNextTime) {
            rootLibrarian = null;
            forceLibrarianReinstantiationNextTime = false;
        }

        // Decided before the Foundation is created because rootLibrarian is reassigned from it
        // afterwards; only a run that began with no librarian loads the test definitions.
        boolean loadTestMicroblockDefinitions = true;
        if (rootLibrarian != null) {
            loadTestMicroblockDefinitions = false;
        }

        // Built once and reused by later creators until resetAlternateLicensing nulls it. A
        // failure adding or reading the resource directory is printed and setup goes on with
        // whatever resources were loaded.
        if (internationalizationLord == null) {
            internationalizationLord = new InternationalizationLord();
            ResourceLord resourceLord = internationalizationLord.getResourceLord();
            try {
                resourceLord.addResourceDirectory(Foundation.RESOURCES_DIRECTORY);
                resourceLord.initialize();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Skipped for an external foundation, whose observers belong to the caller.
        if (!wasInitializedByExternalFoundation) {
            internationalizationLord.removeObserversForTestingPurposes();   // For testing purposes, we need to clean up any registered observers from previous runs that weren't removed.
        }
        // Every creator works in English, whatever the default locale of the JVM is.
        languageInfo = getLanguageInfo(Locale.ENGLISH);
        internationalizationLord.setCurrentApplicationLanguageInfo(languageInfo);

        // Null unless the external-foundation constructor set it. rootLibrarian here is null on
        // the first run or after a forced reinstantiation, and otherwise is the librarian taken
        // from the previous creator.
        if (foundation == null) {
            foundation = new Foundation(applicationContext, rootLibrarian, false);

            // The anonymous authenticator echoes the user name and authentication type back with
            // the two authorization strings held in this creator's fields at the moment of the
            // call.
            foundation.initialize(internationalizationLord.getResourceLord(), internationalizationLord.getLanguageFontRelations(), languageInfo, false, new RemoteAuthentication() {
                public Result authenticate(String userName, String password, String authenticationType) throws Exception {
                    return new Result(userName, authenticationType, remoteAuthenticationPrivateAuthorization, remoteAuthenticationPublicAuthorization);
                }
            });
        }
        // Reassigned from the foundation so the next creator hands this same librarian to its
        // Foundation.
        rootLibrarian = (LibrarianInstance) foundation.getRootLibrarian();
        serviceDirector = foundation.getServiceDirector();

        // Needs languageInfo, so it has to run after the language is set above.
        valueSetIdentifier = createDefaultValueSetIdentifier();

        if (loadTestMicroblockDefinitions) {
            loadTestMicroblockDefinitions();
        }

        // New default serializations use the WithoutPermissions format unless a test changes the
        // version afterwards.
        foundation.getDefaultSerializerVersion().setFormatVersion(FormatVersion.WithoutPermissions);

        // Runs on each construction, so alarm schedule categories and choice filters start from
        // their defaults even if an earlier test saved changes to them.
        restoreDefaultChoicesAndFilters();
    }


    /**
     * Signature callbacks for SecureSignedZipStreamDataInputter: a file with no signatures is
     * accepted silently, a mismatch fails the test, isValid answers false and getFailedSignatures
     * answers null.
     */
    private class TestInputterInteraction implements SignedZipStreamInputterInteraction {
        public void noSignaturesFound() {
        }

        public void signatureMismatch(String entryName) {
            // AssertionFailedError is an Error, so catch (Exception) blocks such as the one in
            // saveControlProgramToDataInputter do not absorb it.
            throw new AssertionFailedError("Signature Mismatched: " + entryName);
        }

        public boolean isValid() {
            return false;
        }

        public List<String> getFailedSignatures() {
            return null;
        }
    }

    /**
     * Each editor is saved right after restoring, so the defaults are committed to the
     * foundation's choice lords.
     */
    private void restoreDefaultChoicesAndFilters() {
        ChoiceService choiceService = foundation.getServiceDirector().getService(ChoiceService.class);
        ChoiceEditor choiceEditor =choiceService.createChoiceEditor(foundation.getChoiceLord());
        choiceEditor.restoreAlarmScheduleCategoriesDefaults();
        choiceEditor.save();

        // Created after the choice editor has saved, from the same choice lord plus the filter
        // lord and English language info.
        ChoicesFilterEditor choiceFilterEditor = choiceService.createChoicesFilterEditor(foundation.getChoiceLord(), foundation.getChoicesFilterLord(), languageInfo);
        choiceFilterEditor.restoreDefaults();
        choiceFilterEditor.save();
    }

    /**
     * Passes this creator and the English language info to a new lord and keeps only its default
     * identifier.
     */
    private ValueSetIdentifier createDefaultValueSetIdentifier() {
        ValueSetIdentifierLord valueSetIdentifierLord = new ValueSetIdentifierLord(this, getLanguageInfo());
        return valueSetIdentifierLord.getDefaultValueSetIdentifier();
    }

    /**
     * Passing null stops the forwarding again.
     */
    public void setOverriddenInteraction(EditorInteraction overriddenEditorInteraction) {
        this.overriddenEditorInteraction = overriddenEditorInteraction;
    }

    public InternationalizationLord getInternationalizationLord() {
        return internationalizationLord;
    }

    /**
     * The resource lord itself serves as the lookup.
     */
    public ResourceLookup getResourceLookup() {
        return internationalizationLord.getResourceLord();
    }

    public LanguageFontRelations getLanguageFontRelations() {
        return internationalizationLord.getLanguageFontRelations();
    }

    /**
     * Null until needsRepainting has been called at least once.
     */
    public DirtyRegion getLastNeedsRepaintingDirtyRegion() {
        return lastNeedsRepaintingDirtyRegion;
    }

    public DirtyRegion getLastEditingStoppedDirtyRegion() {
        return lastEditingStoppedDirtyRegion;
    }

    /*
    *   Call this method to force the root librarian to be re-instantiated upon the next TestFoundationCreator instantiation.
    * */
    public static void forceLibrarianReinstantiationNextTime() {
        // Static, so it affects the next creator built anywhere in the JVM, not only this
        // instance's successors.
        forceLibrarianReinstantiationNextTime = true;
    }

    /**
     * Called from initialize only when the run started without a shared librarian.
     */
    private void loadTestMicroblockDefinitions() {
    }


    /*
     *   Create a control program.
     * */
    public ControlProgram createTestControlProgram() {
        NewService service = serviceDirector.getService(NewService.class);
        FormatVersion defaultVersion = foundation.getDefaultSerializerVersion().getFormatVersion();
        // Creates an untitled program through NewService, passing this creator, the English
        // language info and the foundation's template marker.
        ControlProgram controlProgram = service.createNewControlProgram(this, getLanguageInfo(), false, Foundation.getTemplateMarker());
        return controlProgram;
    }

    /*
     *   Create a test control program.
     * */
    public ControlProgram createTestControlProgram(String title) {
        NewService service = serviceDirector.getService(NewService.class);
        // The title given here later becomes the default name in the save and compile helpers,
        // which strip its extension.
        ControlProgram controlProgram = service.createNewControlProgram(title, this, getLanguageInfo(), false, Foundation.getTemplateMarker());
        return controlProgram;
    }

    public MicroblockDefinition getMicroblockDefinition(String definitionName) {
        // Casts without checking, so a name belonging to a non-microblock definition throws
        // ClassCastException.
        return (MicroblockDefinition) foundation.getRootLibrarian().getDefinition(definitionName);
    }

    public Foundation getFoundation() {
        return foundation;
    }

    @Override
    public LanguageInfo getLanguageInfo() {
        return languageInfo;
    }

    /**
     * Builds a new LanguageInfo on each call from the shared resource lord and the font relation
     * for that locale.
     */
    public LanguageInfo getLanguageInfo(Locale locale) {
        return new LanguageInfo(internationalizationLord.getResourceLord(),internationalizationLord.getLanguageFontRelations().getLanguageFontRelation(locale));
    }

    public ValueSetIdentifier getValueSetIdentifier() {
        return valueSetIdentifier;
    }

    /**
     * Taken from the default value set's language info rather than from languageInfo directly.
     */
    public Locale getLocale() {
        return valueSetIdentifier.getLanguageInfo().getLocale();
    }

    public Librarian getRootLibrarian() {
        return foundation.getRootLibrarian();
    }

    public ServiceDirector getServiceDirector() {
        return foundation.getServiceDirector();
    }

    public Foundation.ApplicationContext getApplicationContext() {
        return foundation.getApplicationContext();
    }

    public void setRemoteAuthentication(String remoteAuthenticationPrivateAuthorization, String remoteAuthenticationPublicAuthorization) {
        this.remoteAuthenticationPrivateAuthorization = remoteAuthenticationPrivateAuthorization;
        this.remoteAuthenticationPublicAuthorization = remoteAuthenticationPublicAuthorization;
    }

    /**
     * True once any editor has called editingStopped since construction or the last
     * resetEditStopped.
     */
    public boolean editStopped() {
        return editStopped;
    }

    public void resetEditStopped() {
        editStopped = false;
    }

    /**
     * Bit set accumulated from setModified calls; no method here clears it, so isModified stays
     * true for the rest of the creator's life once any change arrives.
     */
    int modificationFlag = 0;
    public boolean isModified() {
        return modificationFlag != 0;
    }
    
    /**
     * ORs the change type in and ignores requiresValidation; for example, change types 1 and then
     * 4 leave getModifiedType returning 5.
     */
    public void setModified(boolean requiresValidation, int changeType) {
        modificationFlag |= changeType;
    }

    public int getModifiedType() {
        return modificationFlag;
    }

    /**
     * Callers that query this creator as a Modifiable are told there are never fatal errors.
     */
    public boolean hasFatalErrors() {
        return false;
    }
    
    /**
     * Adds to the program's top-level logic block, using the program for undo, resources, graphic
     * info and menu order, and fails the test if nothing is created.
     */
    public Microblock addMicroblock(String definitionName, String referenceName, ControlProgram controlProgram, Point location) {
        MicroblockDefinition definition = (MicroblockDefinition) foundation.getRootLibrarian().getDefinition(definitionName);
        Microblock microblock = addMicroblock(definition, referenceName, controlProgram.getLogicBlock(), controlProgram.getUndoLord(), location, controlProgram, true, controlProgram.getResourceDirector(), controlProgram.getGraphicInfo(), controlProgram, controlProgram);
        return microblock;
    }
    
    /**
     * Same as the top-level form but into the given logic block, for example the inner block of a
     * multiblock.
     */
    public Microblock addMicroblock(String definitionName, String referenceName, LogicBlock logicBlock, ControlProgram controlProgram, Point location) {
        MicroblockDefinition definition = (MicroblockDefinition) foundation.getRootLibrarian().getDefinition(definitionName);
        Microblock microblock = addMicroblock(definition, referenceName, logicBlock, controlProgram.getUndoLord(), location, controlProgram, true, controlProgram.getResourceDirector(), controlProgram.getGraphicInfo(), controlProgram, controlProgram);
        return microblock;
    }

    /**
     * Core add path: the definition builds an add editor bound to the target block, then the
     * microblock is placed at the location. A null editor always fails; a null microblock fails
     * only when confirmMicroblockCreated is true and is otherwise returned as null. A null
     * referenceName keeps whatever name the editor assigned.
     */
    public Microblock addMicroblock(MicroblockDefinition definition, String referenceName, LogicBlock target, UndoLord undoLord, Point location, Modifiable modifiable, boolean confirmMicroblockCreated, ResourceDirector resourceDirector, GraphicPropertyService.GraphicInfo graphicInfo, RnetMenuOrderContainer rnetMenuOrderContainer, ControlProgram controlProgram) {
        AddMicroblockEditor editor = (AddMicroblockEditor) definition.createAddEditor(serviceDirector, true, undoLord, target, this, modifiable, valueSetIdentifier, resourceDirector, graphicInfo, getApplicationContext(), rnetMenuOrderContainer, controlProgram);
        if (editor == null) {
            throw new AssertionFailedError("Failed to create microblock editor for '" + definition + "'");
        }

        // Placed in a single step, as if dropped at that point.
        Microblock microblock = editor.addMicroblockAtLocation(location);

        if (microblock != null) {
            // The rename happens only after placement, on the microblock the editor returned.
            if (referenceName != null) {
                microblock.setReferenceName(referenceName);
            }
        } else {
            if (confirmMicroblockCreated) {
                throw new AssertionFailedError("addMicroblock failed: " + definition.getDefinitionName() + " at (" + location.x + ", " + location.y + ")");
            }
        }
        return microblock;
    }

    /**
     * Delegates with isSecure set to false.
     */
    public Multiblock addNewMultiblock(ControlProgram controlProgram, String referenceName, LogicBlock target, UndoLord undoLord, Point location, Modifiable modifiable, boolean confirmMicroblockCreated, boolean isMetric, ResourceDirector resourceDirector, GraphicPropertyService.GraphicInfo graphicInfo) {
        return addNewMultiblock(controlProgram, referenceName, target, undoLord, location, modifiable, confirmMicroblockCreated, isMetric, false, resourceDirector, graphicInfo);
    }

    /**
     * Creates a new multiblock definition for the program through CreateMultiblockService, then
     * adds an instance of it through the same path as any microblock.
     */
    public Multiblock addNewMultiblock(ControlProgram controlProgram, String referenceName, LogicBlock target, UndoLord undoLord, Point location, Modifiable modifiable, boolean confirmMicroblockCreated, boolean isMetric, boolean isSecure, ResourceDirector resourceDirector, GraphicPropertyService.GraphicInfo graphicInfo) {
        CreateMultiblockService createMultiblockService = foundation.getServiceDirector().getService(CreateMultiblockService.class);
        MultiblockDefinition definition = createMultiblockService.addNewMultiblockDefinition(controlProgram, isSecure);
        Multiblock multiblock = (Multiblock) addMicroblock(definition, referenceName, target, undoLord, location, modifiable, confirmMicroblockCreated, resourceDirector, graphicInfo, controlProgram, controlProgram);
        return multiblock;
    }

    /**
     * Adds to the top-level block and fails if the label is not created.
     */
    public Label addLabel(boolean isInput, String name, ControlProgram controlProgram, Point point) {
        return addLabel(isInput, name, controlProgram.getLogicBlock(), controlProgram, point, true);
    }
    /**
     * A name the editor rejects fails the test before placement; with confirmLabelCreation false,
     * a failed placement returns null instead of failing.
     */
    public Label addLabel(boolean isInput, String name, LogicBlock logicBlock, ControlProgram controlProgram, Point point, boolean confirmLabelCreation) {
        AddLabelEditor editor = createLabelEditor(isInput, name, logicBlock, controlProgram);
        DisplayedFieldError displayedFieldError = editor.setDisplayName(name);
        if (displayedFieldError != null) {
            throw new AssertionFailedError("Failed to name label " + name + ": " + displayedFieldError.getMessage(languageInfo));
        }

        Label label = editor.setFinalLocation(point, true);
        if (confirmLabelCreation) {
            if (label == null) {
                throw new AssertionFailedError("Failed to create " + (isInput ? "input" : "output") + " label '" + name + "' at (" + point.x + ", " + point.y + ")");
            }
        }
        return label;
    }

    /**
     * Both input and output labels come from the "input-label" definition and setInput picks the
     * direction. The error from setDisplayName is not checked here, which is why addLabel sets the
     * name again and checks the result.
     */
    public AddLabelEditor createLabelEditor(boolean isInput, String name, LogicBlock logicBlock, ControlProgram controlProgram) {
        String definitionName = "input-label";

        Definition definition = getDefinition(definitionName);
        AddLabelEditor editor = (AddLabelEditor) definition.createAddEditor(serviceDirector, true, controlProgram.getUndoLord(), logicBlock, this, controlProgram, valueSetIdentifier, controlProgram.getResourceDirector(), controlProgram.getGraphicInfo(), getApplicationContext(), controlProgram, controlProgram);
        editor.setInput(isInput);
        editor.setDisplayName(name);
        return editor;
    }

    /**
     * Wire without auto-attach on the top-level block, failing if no wire results.
     */
    public Wire addWire(Point[] points, ControlProgram controlProgram, Type type) {
        return addWire(points, controlProgram, type, false);
    }

    public Wire addWire(Point[] points, ControlProgram controlProgram, Type type, boolean useAutoAttach) {
        return addWire(points, controlProgram.getLogicBlock(), controlProgram, type, useAutoAttach, true);
    }

    /**
     * Builds a wire add editor from the "wire" definition bound to the given block, then lays out
     * the joints through the editor overload.
     */
    public Wire addWire(Point[] points, LogicBlock logicBlock, ControlProgram controlProgram, Type type, boolean useAutoAttach, boolean confirmWireCreated) {
        Definition definition = getDefinition("wire");
        AddWireEditor editor = (AddWireEditor) definition.createAddEditor(serviceDirector, true, controlProgram.getUndoLord(), logicBlock, this, controlProgram, valueSetIdentifier, controlProgram.getResourceDirector(), controlProgram.getGraphicInfo(), getApplicationContext(), controlProgram, controlProgram);
        return addWire(editor, points, type, useAutoAttach, confirmWireCreated);
    }

    /**
     * Joints are added in order and then the editor is asked to stop; a null type leaves the
     * editor's own type. When confirmWireCreated is set and no wire results, the failure lists
     * every requested point.
     */
    public Wire addWire(AddWireEditor editor, Point[] points, Type type, boolean useAutoAttach, boolean confirmWireCreated) {
        if (type != null) {
            editor.specifyType(type);
        }
        // With useAutoAttach, only the first and last joints ask to attach, because the flag is
        // recomputed after each joint as index == length - 2: four points give true, false, false,
        // true, and two points give true, true. Without it every joint after the first gets false,
        // and the first gets false too.
        boolean autoAttach = useAutoAttach;
        for (int index = 0; index < points.length; index++) {
            Point point = points[index];
            // Each point is copied with new Point, so the editor works on its own objects rather
            // than the caller's array entries.
            editor.addJoint(new Point(point), autoAttach);
            if (useAutoAttach) {
                autoAttach = index == points.length - 2;
            }
            else {
                autoAttach = false;
            }
        }

        // The wire is produced only when editing stops; null means the editor could not finish it.
        Wire wire = editor.requestToStopEditing();
        if (confirmWireCreated && wire == null) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("Failed to create wire: ");
            for (int index = 0; index < points.length; index++) {
                Point point = points[index];
                buffer.append("(").append(point.x).append(",").append(point.y).append(") ");
            }
            throw new AssertionFailedError(buffer.toString());
        }

        return wire;
    }

    /**
     * Line figure on the program's top-level block.
     */
    public LineFigure addLineFigure(Point[] points, ControlProgram controlProgram, Color foregroundColor, Color backgroundColor, String fillPatternKey, String linePatternKey, boolean isFilled) {
        return addLineFigure(points, controlProgram, controlProgram.getLogicBlock(), foregroundColor, backgroundColor, fillPatternKey, linePatternKey, isFilled);
    }

    public LineFigure addLineFigure(Point[] points, ControlProgram controlProgram, LogicBlock logicBlock, Color foregroundColor, Color backgroundColor, String fillPatternKey, String linePatternKey, boolean isFilled) {
        return addLineOrPolygonFigure("line", points, controlProgram, logicBlock, foregroundColor, backgroundColor, fillPatternKey, linePatternKey, isFilled);
    }

    public PolygonFigure addPolygonFigure(Point[] points, ControlProgram controlProgram, Color foregroundColor, Color backgroundColor, String fillPatternKey, String linePatternKey, boolean isFilled) {
        return addPolygonFigure(points, controlProgram, controlProgram.getLogicBlock(), foregroundColor, backgroundColor, fillPatternKey, linePatternKey, isFilled);
    }

    public PolygonFigure addPolygonFigure(Point[] points, ControlProgram controlProgram, LogicBlock logicBlock, Color foregroundColor, Color backgroundColor, String fillPatternKey, String linePatternKey, boolean isFilled) {
        return (PolygonFigure) addLineOrPolygonFigure("polygon", points, controlProgram, logicBlock, foregroundColor, backgroundColor, fillPatternKey, linePatternKey, isFilled);
    }

    /**
     * Shared by line and polygon. Both definitions are cast to AddLineEditor and the polygon
     * caller casts the result to PolygonFigure. Points are added in order with false as the second
     * argument, then the figure is created and styled.
     */
    protected LineFigure addLineOrPolygonFigure(String definitionName, Point[] points, ControlProgram controlProgram, LogicBlock logicBlock, Color foregroundColor, Color backgroundColor, String fillPatternKey, String linePatternKey, boolean isFilled) {
        Definition definition = getDefinition(definitionName);
        AddLineEditor editor = (AddLineEditor) definition.createAddEditor(serviceDirector, true, controlProgram.getUndoLord(), logicBlock, this, controlProgram, valueSetIdentifier, controlProgram.getResourceDirector(), controlProgram.getGraphicInfo(), getApplicationContext(), controlProgram, controlProgram);
        for (int i = 0; i < points.length; i++) {
            editor.addPoint(points[i], false);
        }
        LineFigure figure = editor.createFigure();
        setFigureInfo(figure, foregroundColor, backgroundColor, fillPatternKey, linePatternKey, isFilled);
        return figure;
    }

    public RectangleFigure addRectangleFigure(Point origin, Point lowerRight, ControlProgram controlProgram) {
        // Defaults: white foreground, black background, no patterns, not filled.
        return addRectangleFigure(origin, lowerRight, controlProgram, Color.white, Color.black, null, null, false);
    }

    public RectangleFigure addRectangleFigure(Point origin, Point lowerRight, ControlProgram controlProgram, Color foregroundColor, Color backgroundColor, String fillPatternKey, String linePatternKey, boolean isFilled) {
        return addRectangleFigure(origin, lowerRight, controlProgram, controlProgram.getLogicBlock(), foregroundColor, backgroundColor, fillPatternKey, linePatternKey, isFilled);
    }
    /**
     * The starting corner must be set before the ending corner, because the ending call is the one
     * that returns the figure.
     */
    public RectangleFigure addRectangleFigure(Point origin, Point lowerRight, ControlProgram controlProgram, LogicBlock logicBlock, Color foregroundColor, Color backgroundColor, String fillPatternKey, String linePatternKey, boolean isFilled) {
        Definition definition = foundation.getRootLibrarian().getDefinition("rectangle");
        AddRectangleEditor editor = (AddRectangleEditor) definition.createAddEditor(serviceDirector, true, controlProgram.getUndoLord(), logicBlock, this, controlProgram, valueSetIdentifier, controlProgram.getResourceDirector(), controlProgram.getGraphicInfo(), getApplicationContext(), controlProgram, controlProgram);
        editor.setStartingLocation(origin, false);
        RectangleFigure figure = editor.setEndingLocation(lowerRight, false, false);

        setFigureInfo(figure, foregroundColor, backgroundColor, fillPatternKey, linePatternKey, isFilled);

        return figure;
    }

    /**
     * Uses the rectangle add editor for the "conditional-figure" definition and applies no
     * styling.
     */
    public ConditionalFigure addConditionalFigure(Point origin, Point lowerRight, ControlProgram controlProgram, LogicBlock logicBlock) {
        Definition definition = foundation.getRootLibrarian().getDefinition("conditional-figure");
        AddRectangleEditor editor = (AddRectangleEditor) definition.createAddEditor(serviceDirector, true, controlProgram.getUndoLord(), logicBlock, this, controlProgram, valueSetIdentifier, controlProgram.getResourceDirector(), controlProgram.getGraphicInfo(), getApplicationContext(), controlProgram, controlProgram);
        editor.setStartingLocation(origin, false);
        ConditionalFigure conditionalFigure = (ConditionalFigure) editor.setEndingLocation(lowerRight, false, false);
        return conditionalFigure;
    }

    /**
     * Colours are always applied. A null fillPatternKey leaves both the fill pattern and the
     * filled flag untouched, so isFilled takes effect only together with a fill key, and a null
     * linePatternKey leaves the stroke pattern as it was. The second argument to getPattern is
     * true for the fill lookup and false for the stroke lookup.
     */
    private void setFigureInfo(Figure figure, Color foregroundColor, Color backgroundColor, String fillPatternKey, String linePatternKey, boolean isFilled) {
        figure.setForeground(foregroundColor);
        figure.setBackground(backgroundColor);

        if (fillPatternKey != null) {
            FillPattern pattern = (FillPattern) patternLord.getPattern(fillPatternKey, true);
            figure.setFillPattern(pattern);
            figure.setFilled(isFilled);
        }

        if (linePatternKey != null) {
            StrokePattern pattern = (StrokePattern) patternLord.getPattern(linePatternKey, false);
            figure.setLinePattern(pattern);
        }
    }

    /**
     * Ellipse on the top-level block; isCircle goes to the editor together with the lower-right
     * point.
     */
    public EllipseFigure addEllipseFigure(Point origin, Point lowerRight, boolean isCircle, ControlProgram controlProgram, Color foregroundColor, Color backgroundColor, String fillPatternKey, String linePatternKey, boolean isFilled) {
        return addEllipseFigure(origin, lowerRight, isCircle, controlProgram, controlProgram.getLogicBlock(), foregroundColor, backgroundColor, fillPatternKey, linePatternKey, isFilled);
    }

    public EllipseFigure addEllipseFigure(Point origin, Point lowerRight, boolean isCircle, ControlProgram controlProgram, LogicBlock logicBlock, Color foregroundColor, Color backgroundColor, String fillPatternKey, String linePatternKey, boolean isFilled) {
        Definition definition = getDefinition("ellipse");
        AddEllipseEditor editor = (AddEllipseEditor) definition.createAddEditor(serviceDirector, true, controlProgram.getUndoLord(), logicBlock, this, controlProgram, valueSetIdentifier, controlProgram.getResourceDirector(), controlProgram.getGraphicInfo(), getApplicationContext(), controlProgram, controlProgram);
        // The origin is set first; the opposite corner then creates the figure.
        editor.setLocation(origin, false);
        EllipseFigure figure = editor.createEllipse(lowerRight, isCircle, false);

        setFigureInfo(figure, foregroundColor, backgroundColor, fillPatternKey, linePatternKey, isFilled);

        return figure;
    }

    public ArcFigure addArcFigure(Point centerPoint, Point startPoint, Point endPoint, ControlProgram controlProgram, Color foregroundColor, Color backgroundColor, String fillPatternKey, String linePatternKey, boolean isFilled) {
        return addArcFigure(centerPoint, startPoint, endPoint, controlProgram, controlProgram.getLogicBlock(), foregroundColor, backgroundColor, fillPatternKey, linePatternKey, isFilled);
    }

    /**
     * The editor is fed centre, start-angle point and end-angle point in that order, and the last
     * call returns the figure.
     */
    public ArcFigure addArcFigure(Point centerPoint, Point startPoint, Point endPoint, ControlProgram controlProgram, LogicBlock logicBlock, Color foregroundColor, Color backgroundColor, String fillPatternKey, String linePatternKey, boolean isFilled) {
        Definition definition = getDefinition("arc");
        AddArcEditor editor = (AddArcEditor) definition.createAddEditor(serviceDirector, true, controlProgram.getUndoLord(), logicBlock, this, controlProgram, valueSetIdentifier, controlProgram.getResourceDirector(), controlProgram.getGraphicInfo(), getApplicationContext(), controlProgram, controlProgram);
        editor.setCenterPoint(centerPoint, false);
        editor.setStartingAnglePoint(startPoint);
        ArcFigure figure = editor.setEndingAnglePoint(endPoint);

        setFigureInfo(figure, foregroundColor, backgroundColor, fillPatternKey, linePatternKey, isFilled);

        return figure;
    }

    public TextFigure addTextFigure(Point origin, String text, Color foregroundColor, Color backgroundColor, String glyphSetName, int size, int style, ControlProgram controlProgram) {
        return addTextFigure(origin, text, foregroundColor, backgroundColor, glyphSetName, size, style, controlProgram, controlProgram.getLogicBlock());
    }

    /**
     * Styled directly rather than through setFigureInfo: text and colours are set, the glyph set
     * comes from the GlyphLordPlus singleton by name, style and size, and no pattern is applied.
     */
    public TextFigure addTextFigure(Point origin, String text, Color foregroundColor, Color backgroundColor, String glyphSetName, int size, int style, ControlProgram controlProgram, LogicBlock logicBlock) {
        Definition definition = getDefinition("text-figure");
        AddTextEditor editor = (AddTextEditor) definition.createAddEditor(serviceDirector, true, controlProgram.getUndoLord(), logicBlock, this, controlProgram, valueSetIdentifier, controlProgram.getResourceDirector(), controlProgram.getGraphicInfo(), getApplicationContext(), controlProgram, controlProgram);
        TextFigure figure = editor.createText(origin, false);
        figure.setText(text);
        figure.setForeground(foregroundColor);
        figure.setBackground(backgroundColor);
        GlyphSet glyphSet = GlyphLordPlus.getInstance().getGlyphSet(glyphSetName, style, size);
        figure.setGlyphSet(glyphSet);
        return figure;
    }


    /**
     * Forwards first, then records the region for getLastNeedsRepaintingDirtyRegion.
     */
    public void needsRepainting(DirtyRegion dirtyRegion) {
        if (overriddenEditorInteraction != null) {
            overriddenEditorInteraction.needsRepainting(dirtyRegion);
        }
        lastNeedsRepaintingDirtyRegion = dirtyRegion;
    }

    /**
     * The flag is set before forwarding, so an overriding interaction that reads editStopped()
     * during the call already sees true.
     */
    public void editingStopped(DirtyRegion dirtyRegion) {
        editStopped = true;
        if (overriddenEditorInteraction != null) {
            overriddenEditorInteraction.editingStopped(dirtyRegion);
        }
        lastEditingStoppedDirtyRegion = dirtyRegion;
    }

    /**
     * Deletes one microblock from the program's top-level block.
     */
    public void delete(Microblock microblock, ControlProgram controlProgram) {
        delete(microblock, controlProgram.getLogicBlock(), controlProgram);
    }

    public void delete(Microblock microblock, LogicBlock logicblock, ControlProgram controlProgram) {
        delete(logicblock, controlProgram, microblock);
    }

    /**
     * Packs the given microblocks into a fresh LogicListInstance and deletes them in a single
     * DeleteService call; with no microblocks the empty list is passed along unchanged.
     */
    public void delete(LogicBlock logicblock, ControlProgram controlProgram, Microblock... microblocks) {
        LogicList source = new LogicListInstance();
        for (int index = 0; index < microblocks.length; index++) {
            Microblock microblock = microblocks[index];
            source.addMicroblock(microblock);
        }

        DeleteService deleteService = foundation.getServiceDirector().getService(DeleteService.class);
        deleteService.delete(controlProgram.getUndoLord(), logicblock, source, controlProgram, this, controlProgram.getResourceDirector(), controlProgram.getGraphicInfo(), controlProgram);
    }

    public void deleteSelected(ControlProgram controlProgram) {
        deleteSelected(controlProgram, controlProgram.getLogicBlock());
    }

    /**
     * The selection lord itself is passed as the list to delete, so whatever is currently selected
     * in that block is removed.
     */
    public void deleteSelected(ControlProgram controlProgram, LogicBlock logicBlock) {
        LogicList source = logicBlock.getSelectionLord();

        DeleteService deleteService = foundation.getServiceDirector().getService(DeleteService.class);
        deleteService.delete(controlProgram.getUndoLord(), logicBlock, source, controlProgram, this, controlProgram.getResourceDirector(), controlProgram.getGraphicInfo(), controlProgram);
    }

    /**
     * Looks up the current foundation's root librarian on every call.
     */
    public Definition getDefinition(String definitionName) {
        return getFoundation().getRootLibrarian().getDefinition(definitionName);
    }

    /**
     * General add-editor factory for tests that need their own interaction, modifiable or undo
     * lord; the other add helpers inline the same createAddEditor call.
     */
    public DefinitionableEditor createAddEditor(String definitionName, UndoLord undoLord, LogicBlock logicBlock, EditorInteraction interaction, Modifiable modifiable, boolean isMetric, ResourceDirector resourceDirector, GraphicPropertyService.GraphicInfo graphicInfo, RnetMenuOrderContainer rnetMenuOrderContainer, ControlProgram controlProgram) {
        Definition definition = getDefinition(definitionName);
        DefinitionableEditor editor = definition.createAddEditor(serviceDirector, true, undoLord, logicBlock, interaction, modifiable, valueSetIdentifier, resourceDirector, graphicInfo, getApplicationContext(), rnetMenuOrderContainer, controlProgram);
        return editor;
    }

    /**
     * Edit editor for an existing element, built from that element's own definition.
     */
    public DefinitionableEditor createEditEditor(Definitionable editedThing, LogicList destinationLogicList, UndoLord undoLord, EditorInteraction interaction, Modifiable modifiable) {
        Definition definition = editedThing.getDefinition();
        DefinitionableEditor editor = definition.createEditor(destinationLogicList, editedThing, undoLord, interaction, modifiable, valueSetIdentifier);
        return editor;
    }

    /**
     * Editor for a microblock in the program's top-level list, with the program as modifiable and
     * lock source; the cast assumes the definition yields a microblock instance editor.
     */
    public MicroblockInstanceDisplayedFieldEditor createDisplayedFieldEditor(ControlProgram controlProgram, Microblock microblock) {
        return (MicroblockInstanceDisplayedFieldEditor) createDisplayedFieldEditor(controlProgram.getLogicBlock().getLogicList(), microblock, controlProgram.getUndoLord(), this, controlProgram, foundation.getServiceDirector(), valueSetIdentifier, controlProgram);
    }

    /**
     * The fifth DisplayedFieldEditorInfo argument, which other helpers fill with a
     * ControlProgramPropertyValidation, is null here.
     */
    public DisplayedFieldEditor createDisplayedFieldEditor(LogicList destinationLogicList, Definitionable editedThing, UndoList undoLord, EditorInteraction interaction, Modifiable modifiable, ServiceDirector serviceDirector, ValueSetIdentifier valueSetId, LockedFromUser lockedFromUser) {
        Definition definition = editedThing.getDefinition();
        DisplayedFieldEditorInfo displayedFieldEditorInfo = new DisplayedFieldEditorInfo(interaction, modifiable, lockedFromUser, this, null);
        DisplayedFieldEditor editor = definition.createDisplayedFieldEditor(displayedFieldEditorInfo, destinationLogicList, editedThing, undoLord, serviceDirector, valueSetId);
        return editor;
    }

    /**
     * Snaps to the grid by default.
     */
    public void move(ControlProgram controlProgram, SelectionLord selectionToMove, Point startingPoint, Point endingPoint, boolean rerouteConnections) {
        move(controlProgram, selectionToMove, startingPoint, endingPoint, rerouteConnections, true);
    }

    /**
     * Simulates a drag: press at the start point with the reroute choice, one waypoint at the end
     * point, then the drop at that same point.
     */
    public void move(ControlProgram controlProgram, SelectionLord selectionToMove, Point startingPoint, Point endingPoint, boolean rerouteConnections, boolean snapToGrid) {
        MoveService moveService = getFoundation().getServiceDirector().getService(MoveService.class);
        ReroutingMoveEditor moveEditor = moveService.move(controlProgram.getLogicBlock().getLogicList(), controlProgram.getUndoLord(), selectionToMove, this, controlProgram);
        moveEditor.setStartingPoint(startingPoint, rerouteConnections);
        moveEditor.setWayPoint(endingPoint, snapToGrid);
        moveEditor.setFinalLocation(endingPoint, snapToGrid);
    }

    /**
     * Moves the current selection with rerouting and snapping; the points are copied first, so the
     * editor works on its own Point objects.
     */
    public void move(ControlProgram controlProgram, Point startingPoint, Point endingPoint) {
        move(controlProgram, controlProgram.getLogicBlock().getSelectionLord(), new Point(startingPoint), new Point(endingPoint), true, true);
    }

    public void selectBySimulatingRectangularSelection(ControlProgram controlProgram, Point startingPoint, Point endingPoint) {
        selectBySimulatingRectangularSelection(controlProgram.getLogicBlock().getLogicList(), controlProgram.getLogicBlock().getSelectionLord(), startingPoint, endingPoint);
    }

    /**
     * Simulates a rubber-band drag: press at the start, drag to the end and release there, with
     * every modifier flag false.
     */
    public void selectBySimulatingRectangularSelection(LogicList logicList, SelectionLord selectionLord, Point startingPoint, Point endingPoint) {
        SelectionService service = getFoundation().getServiceDirector().getService(SelectionService.class);
        SelectionEditor editor = service.createSelectionEditor(this, logicList, selectionLord);
        editor.startSelection(startingPoint, false, false);
        editor.drag(endingPoint, false);
        editor.endSelection(endingPoint, false);
    }

    /**
     * A press and release at the same point with no drag in between.
     */
    public void selectBySimulatingByPoint(LogicList logicList, SelectionLord selectionLord, Point clickPoint) {
        SelectionService service = getFoundation().getServiceDirector().getService(SelectionService.class);
        SelectionEditor editor = service.createSelectionEditor(this, logicList, selectionLord);
        editor.startSelection(clickPoint, false, false);
        editor.endSelection(clickPoint, false);
    }

    /**
     * Clears the selection first, so only the clicked element ends up selected.
     */
    public void selectBySimulatingClickInCenter(Boundable boundable, ControlProgram controlProgram) {
        controlProgram.getLogicBlock().getSelectionLord().clear();
        selectBySimulatingClickInCenter(boundable, controlProgram.getLogicBlock());
    }

    /**
     * The click lands at the truncated centre of the bounds: a rectangle at (10, 10) sized 5 by 5
     * has centre (12.5, 12.5) and is clicked at (12, 12).
     */
    public void selectBySimulatingClickInCenter(Boundable boundable, LogicBlock logicBlock) {
        SelectionService service = getFoundation().getServiceDirector().getService(SelectionService.class);
        Rectangle rectangle = boundable.getBounds();
        Point center = new Point((int) rectangle.getCenterX(), (int) rectangle.getCenterY());
        service.simpleSelect(center, logicBlock.getLogicList(), logicBlock.getSelectionLord(), this);
    }

    /**
     * Selects the object directly without hit-testing, passing this creator in both callback
     * slots.
     */
    public void selectDirectly(Boundable boundable, LogicBlock logicBlock) {
        SelectionService service = getFoundation().getServiceDirector().getService(SelectionService.class);
        service.selectObject(boundable, logicBlock.getLogicList(), logicBlock.getSelectionLord(), this, this);
    }

    /**
     * Wire.compare returns null on a match or a description of the difference, which becomes the
     * failure message.
     */
    public void compare(Wire wire, Point... points) {
        String results = wire.compare(points);
        if (results != null) {
            throw new AssertionFailedError(results);
        }
    }

    /**
     * Each pair of consecutive joints must share x or y: (0,0), (0,10), (5,10) passes, while (0,0)
     * followed by (5,10) fails. A wire with no joints makes the first next() throw
     * NoSuchElementException.
     */
    public void ensureOrthogonality(Wire wire) {
        List joints = wire.getCopyOfJoints();
        Iterator iterator = joints.iterator();
        Point lastPoint = (Point) iterator.next();
        while (iterator.hasNext()) {
            Point currentPoint = (Point) iterator.next();
            if ((currentPoint.x != lastPoint.x) && (currentPoint.y != lastPoint.y)) {
                throw new AssertionFailedError("Wire " + wire.getReferenceName() + " is not orthogonal!");
            }
            lastPoint = currentPoint;
        }
    }

    /**
     * Validates against the program's own equipment classification.
     */
    public void validateExpectingErrors(ControlProgram controlProgram, Class... expectedErrorClasses) {
        validateExpectingErrors(controlProgram, controlProgram.getEquipmentClassification(), expectedErrorClasses);
    }

    /**
     * Each expected class consumes one found error of exactly that class, with subclasses not
     * matching, and that error is removed from foundErrors; whatever remains counts as unexpected.
     * Listing a class twice needs two such errors, and a second error of an expected class is
     * reported as unexpected.
     */
    public void validateExpectingErrors(ControlProgram controlProgram, EquipmentClassification equipmentClassification, Class... expectedErrorClasses) {
        List<Class> notFoundErrorClasses = new LinkedList<Class>();
        ErrorList foundErrors = new ErrorList();

        ValidationService validationService = serviceDirector.getService(ValidationService.class);
        validationService.validateImmediately(controlProgram, equipmentClassification, foundErrors);
        // A validation with no errors at all fails at once with its own message.
        if (foundErrors.size() == 0) {
            throw new AssertionFailedError("Validation succeeded when we expected errors.");
        }

        for (Class expectedErrorClass : expectedErrorClasses) {
            ErrorHolder foundError = getError(foundErrors, expectedErrorClass);
            if (foundError == null) {
                notFoundErrorClasses.add(expectedErrorClass);
            }
        }

        // Passes only when every expected class was matched and nothing is left over.
        if ((notFoundErrorClasses.size() != 0) || (foundErrors.size() != 0)) {
            throwExceptionOfErrorDifferences(notFoundErrorClasses, foundErrors);
        }
    }

    /**
     * Matches with the caller's comparator instead of by class; the found and expected lists must
     * agree both ways and in size, and at least one error must be found. Comparator here is this
     * class's nested interface.
     */
    public void validateExpectingErrors(ControlProgram controlProgram, Comparator<ErrorHolder> comparator, ErrorHolder ... expectedErrors) {
        ErrorList foundErrors = new ErrorList();

        ValidationService validationService = serviceDirector.getService(ValidationService.class);
        validationService.validateImmediately(controlProgram, controlProgram.getEquipmentClassification(), foundErrors);
        if (foundErrors.size() == 0) {
            throw new AssertionFailedError("Validation succeeded when we expected errors.");
        }

        assertListContents(foundErrors.asList(), Arrays.asList(expectedErrors), comparator);
    }

    /**
     * Two holders match when their error types are the same object and their source lists hold the
     * same entries in any order.
     */
    public static class ErrorHolderTypesAndSourcesComparator implements Comparator<ErrorHolder> {
        @Override
        public boolean equals(ErrorHolder errorHolder1, ErrorHolder errorHolder2) {
            if (errorHolder1.getErrorType() != errorHolder2.getErrorType()) {   // Only compare error holders that are of the same type. Different types cannot be equal.
                return false;
            }
            List<ErrorHolder.SourcesInLogicBlock> sourcesInLogicBlockList1 = errorHolder1.TESTgetSourcesInLogicBlockList();
            List<ErrorHolder.SourcesInLogicBlock> sourcesInLogicBlockList2 = errorHolder2.TESTgetSourcesInLogicBlockList();
            // assertListContents throws on any difference; catching it turns that failure into
            // false after printing the stack trace, so the outer match simply tries another
            // holder.
            try {
                assertListContents(sourcesInLogicBlockList1, sourcesInLogicBlockList2);
                return true;
            }
            catch (AssertionFailedError e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Builds one message naming every class not found and, for each leftover error, its class and
     * English message, then throws it.
     */
    private void throwExceptionOfErrorDifferences(List<Class> notFoundErrorClasses, ErrorList unexpectedErrors) {
        StringBuffer buffer = new StringBuffer();
        if (notFoundErrorClasses.size() != 0) {
            buffer.append("\nFailed to find: ");
            for (Class aNotFoundErrorClass:notFoundErrorClasses) {
                Class notFoundClass = aNotFoundErrorClass;
                buffer.append(notFoundClass.getName()).append(", ");
            }
        }

        if (unexpectedErrors.size() > 0) {
            buffer.append(".\n\nUnexpected Encountered Errors: ");
            Iterator iterator = unexpectedErrors.iterator();
            while (iterator.hasNext()) {
                ErrorHolder error = (ErrorHolder) iterator.next();
                buffer.append(error.getClass()).append("\n").append(error.getMessage(languageInfo)).append("\n\n");
            }
        }
        buffer.append("\n");
        throw new AssertionFailedError(buffer.toString());
    }

    /**
     * Returns the first error of exactly that class and removes it through the iterator, or null
     * when none matches; the loop condition stops as soon as foundError is non-null.
     */
    private ErrorHolder getError(ErrorList foundErrors, Class expectedErrorClass) {
        ErrorHolder foundError = null;
        for (Iterator iterator = foundErrors.iterator(); iterator.hasNext() && (foundError == null);) {
            foundError = (ErrorHolder) iterator.next();
            if (foundError.getClass() == expectedErrorClass) {
                iterator.remove();
            }
            else {
                foundError = null;
            }
        }
        return foundError;
    }

    /**
     * Passes when validation yields no errors, or when warnings are allowed and none is fatal.
     * Otherwise it lists every disallowed error: only FATAL ones when warnings are allowed, all of
     * them when not. For example one fatal error plus two warnings with warnings allowed reports 1
     * disallowed out of 3 total.
     */
    public void validateExpectingNoErrors(ControlProgram controlProgram, boolean warningsAllowed) {
        ErrorList errors = new ErrorList();
        ValidationService validationService = serviceDirector.getService(ValidationService.class);
        // Uses the validate form that takes no equipment classification.
        validationService.validateImmediately(controlProgram, errors);
        if (errors.isEmpty()) {
            return;
        }
        if (warningsAllowed && !errors.hasFatalErrors()) {
            return;
        }

        StringBuffer buffer = new StringBuffer();
        int disallowedErrorCount = 0;
        Iterator iterator = errors.iterator();
        while (iterator.hasNext()) {
            ErrorHolder error = (ErrorHolder) iterator.next();
            if ((error.getErrorLevel() == ErrorLevel.FATAL) || !warningsAllowed) {
                buffer.append("Error: (" + error.getErrorLevel() + ") - " + error.getMessage(languageInfo)).append(" -- ");
                buffer.append("Class: ").append(error.getClass()).append("\n");
                disallowedErrorCount++;
            }
        }

        String expectedErrors = "";
        if (!warningsAllowed) {
            expectedErrors = "no validation errors (warnings NOT allowed)";
        }
        else {
            expectedErrors = "no fatal errors (warnings allowed)";
        }

        throw new AssertionFailedError("Validation expected " + expectedErrors + ". Found " + disallowedErrorCount + " ( " + errors.size() + " total ) disallowed errors:\n" + buffer.toString());
    }

    /**
     * Checks the link from both sides: the receptacle must report the container and the container
     * must report the receptacle. A missing receptacle fails first.
     */
    public static void verifyReceptacleConnection(Microblock microblock, boolean isInput, int index, JunctionContainer junctionContainer) {
        Receptacle receptacle = microblock.getReceptacleAtIndex(isInput, index);

        if (receptacle == null) {
            throw new AssertionFailedError("Didn't find " + generateReceptacleInfoString(microblock, isInput, index) + ". Verify you have 'isInput', the index, and the microblock incorrect.");
        }

        if (!receptacle.isConnectedTo(junctionContainer)) {
            throw new AssertionFailedError(generateReceptacleInfoString(microblock, isInput, index) + " missing junctionContainer " + junctionContainer);
        }

        if (!junctionContainer.isConnectedTo(receptacle)) {
            throw new AssertionFailedError("JunctionContainer " + junctionContainer + " missing " + generateReceptacleInfoString(microblock, isInput, index));
        }
    }

    /**
     * For example "Microblock (m1) input receptacle at index 2".
     */
    public static String generateReceptacleInfoString(Microblock microblock, boolean isInput, int index) {
        return "Microblock (" + microblock.getReferenceName() + ") " + (isInput ? "input" : "output") + " receptacle at index " + index;
    }

    /**
     * Mirror of verifyReceptacleConnection: the receptacle must exist, and neither side may report
     * a link.
     */
    public static void verifyNoReceptacleConnection(Microblock microblock, boolean isInput, int index, JunctionContainer junctionContainer) {
        Receptacle receptacle = microblock.getReceptacleAtIndex(isInput, index);

        if (receptacle == null) {
            throw new AssertionFailedError("Didn't find " + generateReceptacleInfoString(microblock, isInput, index) + ".");
        }

        if (receptacle.isConnectedTo(junctionContainer)) {
            throw new AssertionFailedError(generateReceptacleInfoString(microblock, isInput, index) + " erroneously connected to junctionContainer " + junctionContainer);
        }

        if (junctionContainer.isConnectedTo(receptacle)) {
            throw new AssertionFailedError("JunctionContainer " + junctionContainer + " erroneously connected to " + generateReceptacleInfoString(microblock, isInput, index));
        }
    }

    /**
     * The link must be reported from both sides.
     */
    public static void verifyConnection(JunctionContainer junctionContainer1, JunctionContainer junctionContainer2) {
        if (!junctionContainer1.isConnectedTo(junctionContainer2)) {
            throw new AssertionFailedError("JunctionContainer " + junctionContainer2 + "missing JunctionContainer " + junctionContainer1);
        }

        if (!junctionContainer2.isConnectedTo(junctionContainer1)) {
            throw new AssertionFailedError("JunctionContainer " + junctionContainer1 + " missing JunctionContainer " + junctionContainer2);
        }
    }

    /**
     * Checks the container against every other entry and skips itself, so the list may include it.
     */
    public static void verifyConnection(JunctionContainer junctionContainer, List connectedJunctionContainers) {
        Iterator mainIterator = connectedJunctionContainers.iterator();
        while (mainIterator.hasNext()) {
            JunctionContainer otherJunctionContainer = (JunctionContainer) mainIterator.next();
            if (otherJunctionContainer != junctionContainer) {
                verifyConnection(otherJunctionContainer, junctionContainer);
            }
        }
    }

    /**
     * Checks every ordered pair of distinct entries, each in both directions; 3 containers give 6
     * pair checks.
     */
    public static void verifyConnection(List junctionContainers) {
        Iterator mainIterator = junctionContainers.iterator();
        while (mainIterator.hasNext()) {
            JunctionContainer junctionContainer1 = (JunctionContainer) mainIterator.next();
            Iterator otherIterator = junctionContainers.iterator();
            while (otherIterator.hasNext()) {
                JunctionContainer junctionContainer2 = (JunctionContainer) otherIterator.next();
                if (junctionContainer1 != junctionContainer2) {
                    verifyConnection(junctionContainer1, junctionContainer2);
                }
            }
        }
    }

    /**
     * Fails if either side reports a link.
     */
    public static void verifyNoConnection(JunctionContainer junctionContainer1, JunctionContainer junctionContainer2) {
        if (junctionContainer1.isConnectedTo(junctionContainer2)) {
            throw new AssertionFailedError("JunctionContainer " + junctionContainer1 + " erroneously connected to junctionContainer " + junctionContainer2);
        }

        if (junctionContainer2.isConnectedTo(junctionContainer1)) {
            throw new AssertionFailedError("JunctionContainer " + junctionContainer2 + " erroneously connected to junctionContainer " + junctionContainer1);
        }
    }

    /**
     * Skips the container if it appears in the list; every other entry must be unlinked from it in
     * both directions.
     */
    public static void verifyNoConnection(JunctionContainer thingThatisNotConnected, List listOfThingsNotConnectedToTheOther) {
        Iterator mainIterator = listOfThingsNotConnectedToTheOther.iterator();
        while (mainIterator.hasNext()) {
            JunctionContainer otherJunctionContainer = (JunctionContainer) mainIterator.next();
            if (otherJunctionContainer != thingThatisNotConnected) {
                verifyNoConnection(otherJunctionContainer, thingThatisNotConnected);
            }
        }
    }

    /**
     * Goes through the current foundation on each call, so it throws NullPointerException after
     * performCleanup.
     */
    public <T>T getService(Class<T> serviceClass) {
        return foundation.getServiceDirector().getService(serviceClass);
    }

    /**
     * Compares value sets by name, then logic lists with a zero offset, then the graphic info; the
     * first difference throws.
     */
    public void compareControlPrograms(ControlProgram controlProgramA, ControlProgram controlProgramB) {
        compareValueSetLord(controlProgramA, controlProgramB);
        compareLogicLists(controlProgramA.getLogicBlock().getLogicList(), controlProgramB.getLogicBlock().getLogicList(), new Point(0,0));
        compareGraphicProperties(controlProgramA.getGraphicInfo(), controlProgramB.getGraphicInfo());
    }

    /**
     * Checked in both directions, so a value set present in only one program fails; only names are
     * compared.
     */
    private void compareValueSetLord(ControlProgram controlProgramA, ControlProgram controlProgramB) {
        ValueSetIdentifierLord valueSetLordA = controlProgramA.getValueSetLord();
        ValueSetIdentifierLord valueSetLordB = controlProgramB.getValueSetLord();
        checkForValueSetIdentifier(valueSetLordA.getValueSetIdentifiers(), valueSetLordB, "ControlProgramB");
        checkForValueSetIdentifier(valueSetLordB.getValueSetIdentifiers(), valueSetLordA, "ControlProgramA");
    }

    private void checkForValueSetIdentifier(List<ValueSetIdentifier> valueSetIdentifiers, ValueSetIdentifierLord valueSetLord, String valueSetLordNameForErrorReportingPurposes) {
        Iterator<ValueSetIdentifier> valueSetIterator = valueSetIdentifiers.iterator();
        while (valueSetIterator.hasNext()) {
            ValueSetIdentifier valueSetIdentifierA = valueSetIterator.next();
            if (valueSetLord.getValueSetIdentifier(valueSetIdentifierA.getName()) == null) {
                throw new AssertionFailedError("Failed to locate value set '" + valueSetIdentifierA.getName() + "' in " + valueSetLordNameForErrorReportingPurposes +".");
            }
        }
    }

    /**
     * Utility reports each difference through this creator's reportMismatch, which throws.
     */
    public void compareLogicLists(LogicList logicListA, LogicList logicListB, Point offset) {
        Utility.compareLogicLists(logicListA, logicListB, offset, this);
    }

    /**
     * Comments must be equal or both null; graphic properties are then matched both ways with
     * isEquivalent, so their order does not matter.
     */
    private void compareGraphicProperties(GraphicPropertyService.GraphicInfo graphicInfoA, GraphicPropertyService.GraphicInfo graphicInfoB) {
        if (!areEqual(graphicInfoA.getComments(),graphicInfoB.getComments())) {
            throw new AssertionFailedError("Comments are not equal! A: " + graphicInfoA.getComments() + " B: " + graphicInfoB.getComments());
        }
        checkForGraphicProperties(graphicInfoA, graphicInfoB, "GraphicInfo B");
        checkForGraphicProperties(graphicInfoB, graphicInfoA, "GraphicInfo A");
    }

    private void checkForGraphicProperties(GraphicPropertyService.GraphicInfo sourceGraphicInfo, GraphicPropertyService.GraphicInfo searchedGraphicInfo, String nameOfSearchedGraphicInfo) {
        Iterator<GraphicPropertyService.GraphicProperty> iteratorA = sourceGraphicInfo.getGraphicProperties().iterator();
        while (iteratorA.hasNext()) {
            GraphicPropertyService.GraphicProperty graphicProperty = iteratorA.next();
            if (!hasGraphicGroperty(searchedGraphicInfo, graphicProperty)) {
                throw new AssertionFailedError("Failed to find graphic property " + graphicProperty + " in " + nameOfSearchedGraphicInfo);
            }
        }
    }

    /**
     * Linear search using isEquivalent rather than equals.
     */
    private boolean hasGraphicGroperty(GraphicPropertyService.GraphicInfo graphicInfo, GraphicPropertyService.GraphicProperty graphicProperty) {
        Iterator<GraphicPropertyService.GraphicProperty> iterator = graphicInfo.getGraphicProperties().iterator();
        while (iterator.hasNext()) {
            GraphicPropertyService.GraphicProperty otherProperty = iterator.next();
            if (otherProperty.isEquivalent(graphicProperty)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Comparison callback: any reported mismatch fails the test at once.
     */
    public void reportMismatch(String mismatch) {
        throw new AssertionFailedError(mismatch);
    }

    /**
     * A successful comparison needs no action.
     */
    public void sucess() {
    }

    /**
     * Returns the receptacle at that position, failing when there is none.
     */
    public Receptacle getReceptacleAtIndex(Microblock microblock, boolean isInput, int index) {
        Receptacle receptacle = microblock.getReceptacleAtIndex(isInput, index);
        if (receptacle == null) {
            throw new AssertionFailedError("Didn't find " + (isInput ? "input" : "output") + " receptacle at index " + index + ".");
        }
        return receptacle;
    }
    /**
     * Serialization start and completion notices need no action.
     */
    public void notifySerializationStarted(String informationAboutSerialization) {
    }

    /**
     * Serialization-error callback for the serializer calls that pass this creator; unlike the
     * test interactions it does not consult isIgnorableError.
     */
    public void reportSerializationError(ErrorHolder errorHolder) {
        throw new AssertionFailedError(errorHolder.toString());    // Always report an exception for unit testing purposes
    }

    /**
     * No stored error holders are offered by id.
     */
    public ErrorHolder getErrorHolder(String errorId) {
        return null;
    }

    public void notifySerializationComplete(ControlProgram controlProgram) {
    }

    /**
     * Resolves the well-known property to its path on this microblock, then sets the value through
     * a displayed field editor in the given value set; a missing path or a rejected value fails.
     */
    public void setWellKnownPropertyValue(ControlProgram controlProgram, Microblock microblock, WellKnownProperty wellKnownPropertyConstants, String newValue, ValueSetIdentifier valueSetIdentifier) {
        Path namedPropertyXPath = microblock.getWellKnownPropertyXPath(wellKnownPropertyConstants);
        if (namedPropertyXPath != null) {
            MicroblockInstanceDisplayedFieldEditor displayedFieldEditor = (MicroblockInstanceDisplayedFieldEditor) createDisplayedFieldEditor(controlProgram.getLogicBlock().getLogicList(), microblock, controlProgram.getUndoLord(), this, controlProgram, serviceDirector, valueSetIdentifier, controlProgram);
            DisplayedFieldError displayedFieldError = displayedFieldEditor.setPropertyValue(namedPropertyXPath, newValue);
            if (displayedFieldError != null) {
                throw new AssertionFailedError("Well Known Property '" + wellKnownPropertyConstants + "' (" + namedPropertyXPath + ") not set. " + displayedFieldError);
            }
            return;
        }
        throw new AssertionFailedError("Well Known Property '" + wellKnownPropertyConstants + "' not found.");
    }

    /**
     * Always compiles at CompileVersion.ThreeZero; a false result fails, while errors during
     * compilation fail earlier through CompileFileInteraction.
     */
    public void compileToFile(ControlProgram controlProgram, File destinationFile) {
        CompiledSerializer compiledSerializer = foundation.getFormatLord().getSerializer(CompiledSerializer.class);
        CompileFileInteraction compileFileInteraction = new CompileFileInteraction(controlProgram, destinationFile);
        if (!compiledSerializer.serializeOutToSpecificFile(CompileVersion.ThreeZero, destinationFile, controlProgram, compileFileInteraction, this)) {
            throw new AssertionFailedError("Failed to compile to file '" + destinationFile.getAbsolutePath() + "' for unknown reasons.");
        }
    }

    public byte[] compileToBuffer(ControlProgram controlProgram) {
        // Uses the current compile version.
        return compileToBuffer(controlProgram, LogicBuilderVersion.CURRENT_COMPILE_VERSION);
    }

    /**
     * A null or empty title falls back to "test"; a non-empty title is used as is, extension
     * included.
     */
    public byte[] compileToBuffer(ControlProgram controlProgram, CompileVersion compileVersion) {
        String name = controlProgram.getTitle();
        if ((name == null) || (name.equals(""))) {
            name = "test";
        }
        CompiledSerializer compiledSerializer = foundation.getFormatLord().getSerializer(CompiledSerializer.class);
        CompileInteraction compiledInteraction = new CompileInteraction(controlProgram);
        byte[] buffer = compiledSerializer.serializeOut(controlProgram, name, compiledInteraction, compileVersion, this);
        return buffer;
    }

    public DataInputter compileToDataInputter(ControlProgram controlProgram) {
        return compileToDataInputter(controlProgram, LogicBuilderVersion.CURRENT_COMPILE_VERSION);
    }

    /**
     * Here a titled program's extension is stripped, so "plant.logic" compiles under "plant". The
     * buffer is then wrapped as a zip stream inputter so tests can read entries back. The "test"
     * fallback matches the name the two-argument getCompiledMicroblock looks for.
     */
    public DataInputter compileToDataInputter(ControlProgram controlProgram, CompileVersion compileVersion) {
        String name = controlProgram.getTitle();
        if ((name == null) || (name.equals(""))) {
            name = "test";
        }
        else {
            name = getFileNameSansExtension(name);
        }
        CompiledSerializer compiledSerializer = foundation.getFormatLord().getSerializer(CompiledSerializer.class);
        CompileInteraction compiledInteraction = new CompileInteraction(controlProgram);
        byte[] buffer = compiledSerializer.serializeOut(controlProgram, name, compiledInteraction, compileVersion, this);
        ByteArrayInputStream bufferedInputStream = new ByteArrayInputStream(buffer);
        ZipInputStream zipInputStream = new ZipInputStream(bufferedInputStream);
        return new ZipStreamDataInputter(zipInputStream);
    }

    /**
     * Baseline compile callbacks: the value sets come from the program's lord, any pre-existing
     * errors or serialization error fail the test, compile errors are never overridden and source
     * is not saved.
     */
    private class CompileInteraction implements CompiledSerializer.BaselineInteraction {
        private ControlProgram controlProgram;

        public CompileInteraction(ControlProgram controlProgram) {
            this.controlProgram = controlProgram;
        }

        public ValueSetIdentifier getDefaultValueSetIdentifier() {
            return controlProgram.getValueSetLord().getDefaultValueSetIdentifier();
        }

        public List<ValueSetIdentifier> getValueSetIdentifiersToCompile() {
            return controlProgram.getValueSetLord().getValueSetIdentifiers();
        }

        /**
         * TestFoundationCreator.this is needed because this inner class declares getLanguageInfo
         * methods of its own, which would otherwise be called instead.
         */
        public LanguageInfo getLanguageInfo(Locale locale) {
            return TestFoundationCreator.this.getLanguageInfo(locale);
        }

        public void cannotCompileErrorsExist(ErrorList errors) {
            throw new AssertionFailedError("Cannot compile: errors exist: " + errors);
        }

        public boolean overrideCompileErrors(EquipmentClassification equipmentClassification) {
            return false;
        }

        public void setReferenceNameMangler(ReferenceNameMangler referenceNameMangler) {
        }

        public void setOSpaceCalculator(OSpaceCalculator oSpaceCalculator) {
        }

        public boolean saveSource() {
            return false;
        }

        public void notifySerializationStarted(String informationAboutSerialization) {
        }

        public void reportSerializationError(ErrorHolder errorHolder) {
            throw new AssertionFailedError("Error occured: " + errorHolder);
        }

        public ErrorHolder getErrorHolder(String errorId) {
            return null;
        }

        public LanguageInfo getLanguageInfo() {
            return languageInfo;
        }

        public void notifySerializationComplete(ControlProgram controlProgram) {
        }

        public boolean hasFatalErrors() {
            return false;
        }
    }

    /**
     * Adds the file callbacks on top of the baseline: an illegal file name fails and a successful
     * compile needs nothing.
     */
    private class CompileFileInteraction extends CompileInteraction implements CompiledSerializer.CompiledFileSerializerInteraction {
        private File destinationFile;

        public CompileFileInteraction(ControlProgram controlProgram, File destinationFile) {
            super(controlProgram);
            this.destinationFile = destinationFile;
        }

        public void compiledSuccessfully(File file) {

        }

        public void warnUserFileNameIsIllegal(String fileName, String reason) {
            throw new AssertionFailedError("The file name (" + fileName + ") is illegal: " + reason);
        }
    }

    /**
     * Saves with no ErrorHandler, so only ignorable serialization errors pass.
     */
    public byte[] saveControlProgramToBuffer(ControlProgram controlProgram) {
        return saveControlProgramToBuffer(controlProgram, null);
    }

    /**
     * The optional ErrorHandler lets a test accept chosen serialization errors; a titled program
     * is saved under its name without extension.
     */
    public byte[] saveControlProgramToBuffer(ControlProgram controlProgram, ErrorHandler errorHandler) {
        String name = controlProgram.getTitle();
        if ((name == null) || (name.equals("")) || (name.contains("[ Untitled "))) {     // Untitled control programs fall back to the default name.
            name = "test";
        }
        else {
            name = getFileNameSansExtension(name);
        }
        NativeCompiledSerializer nativeCompiledSerializer = foundation.getFormatLord().getSerializer(NativeCompiledSerializer.class);
        return nativeCompiledSerializer.serializeOut(name, controlProgram, new TestNativeOutSerializerInteraction(controlProgram, languageInfo, errorHandler), this);
    }

    /**
     * Writes through a signed zip outputter wrapped in UnsecureDataOutputter, recording the
     * program's last editor. The streams are closed before toByteArray because ZipOutputStream
     * writes the end of the archive on close; any exception prints and fails with a generic
     * message.
     */
    public byte[] saveControlProgramToSignedBuffer(ControlProgram controlProgram) {
        String name = controlProgram.getTitle();
        if ((name == null) || (name.equals(""))) {
            name = "test";
        }
        else {
            name = getFileNameSansExtension(name);
        }
        NativeCompiledSerializer nativeCompiledSerializer = foundation.getFormatLord().getSerializer(NativeCompiledSerializer.class);
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ZipOutputStream zipOutputStream = new ZipOutputStream(byteArrayOutputStream);
            SignedZipStreamDataOutputter outputter = new SignedZipStreamDataOutputter(zipOutputStream);
            UnsecureDataOutputter dataOutputter = new UnsecureDataOutputter(outputter);
            nativeCompiledSerializer.serializeOut(dataOutputter, name, controlProgram, new TestNativeOutSerializerInteraction(controlProgram, languageInfo, null), this, controlProgram.getLastEditedBy());
            dataOutputter.close();
            zipOutputStream.close();
            byteArrayOutputStream.close();
            return byteArrayOutputStream.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            throw new AssertionFailedError("Unknown error occured");
        }
    }

    /**
     * Wraps the signed bytes in a stream for readers that need one.
     */
    public InputStream saveControlProgramToSignedInputStream(ControlProgram controlProgram) {
        byte[] bytes = saveControlProgramToSignedBuffer(controlProgram);
        return new ByteArrayInputStream(bytes);
    }

    /**
     * Tries the signature-checking inputter first with TestInputterInteraction; if its
     * construction throws an Exception, a plain zip inputter over the same stream is returned. A
     * signature mismatch throws AssertionFailedError, an Error, which passes through this catch.
     */
    public DataInputter saveControlProgramToDataInputter(ControlProgram controlProgram) {
        byte[] logicBuilderBytes = saveControlProgramToBuffer(controlProgram);
        ByteArrayInputStream bufferedInputStream = new ByteArrayInputStream(logicBuilderBytes);
        ZipInputStream zipInputStream = new ZipInputStream(bufferedInputStream);
        try {
            return new SecureSignedZipStreamDataInputter(zipInputStream, new TestInputterInteraction());
        }
        catch (Exception e) {
            return  new ZipStreamDataInputter(zipInputStream);
        }
    }

    /**
     * Symbol format; the title is used as is, extension included, with "test" for a missing one.
     */
    public byte[] saveControlProgramToBufferAsSymbol(ControlProgram controlProgram) {
        String name = controlProgram.getTitle();
        if ((name == null) || (name.equals(""))) {
            name = "test";
        }

        SymbolSerializer symbolSerializer = foundation.getFormatLord().getSerializer(SymbolSerializer.class);
        return symbolSerializer.serializeOut(name, controlProgram, new TestNativeOutSerializerInteraction(controlProgram, languageInfo, null), this);
    }

    /**
     * The returned interaction has no ErrorHandler, so only ignorable errors pass.
     */
    public TestNativeOutSerializerInteraction getNativeOutSerializerInteraction(ControlProgram controlProgram) {
        return new TestNativeOutSerializerInteraction(controlProgram, languageInfo, null);
    }

    /**
     * Static so tests can build it without a creator. It writes the program's top-level block with
     * all its value sets and a preview image. A serialization error is dropped when
     * isIgnorableError accepts it or the ErrorHandler returns true; otherwise it fails with the
     * error's debug text.
     */
    public static class TestNativeOutSerializerInteraction implements NativeSerializer.NativeOutSerializerInteraction {
        private ControlProgram controlProgram;
        private LanguageInfo languageInfo;
        private ErrorHandler errorHandler;

        public TestNativeOutSerializerInteraction(ControlProgram controlProgram, LanguageInfo languageInfo, ErrorHandler errorHandler) {
            this.controlProgram = controlProgram;
            this.languageInfo = languageInfo;
            this.errorHandler = errorHandler;
        }

        public LogicBlock getTopLevelLogicBlockToWriteOut() {
            return controlProgram.getLogicBlock();
        }

        public LogicList getTopLevelLogicListToWriteOut() {
            return controlProgram.getLogicBlock().getLogicList();
        }

        public LanguageInfo getLanguageInfo() {
            return languageInfo;
        }

        public List<ValueSetIdentifier> getValueSets() {
            return controlProgram.getValueSetLord().getValueSetIdentifiers();
        }

        public boolean shouldIncludePreviewImage() {
            return true;
        }

        public boolean shouldOnlyCopyReferencedControlProgramMetaMicroblocks() {
            return false;
        }

        public void notifySerializationStarted(String informationAboutSerialization) {
        }

        public void reportSerializationError(ErrorHolder errorHolder) {
            if (isIgnorableError(errorHolder) || ((errorHandler != null) && errorHandler.handleError(errorHolder))) {
                return;
            }
            throw new AssertionFailedError(errorHolder.toDebugString(getLanguageInfo()));
        }

        public ErrorHolder getErrorHolder(String errorId) {
            return null;
        }

        public boolean hasFatalErrors() {
            return false;
        }

        public void notifySerializationComplete(ControlProgram controlProgram) {
        }
   }

    /**
     * Records "Test Framework" as the last editor.
     */
    public boolean saveControlProgramToFile(ControlProgram controlProgram, File file) {
        return saveControlProgramToFile(controlProgram, file, "Test Framework");
    }

    public void saveControlProgramToPreFiveFile(ControlProgram controlProgram, File file) {
        saveControlProgramToPreFiveFile(controlProgram, file, "Test Framework");
    }

    public boolean saveControlProgramToFile(ControlProgram controlProgram, File file, String lastEditedBy) {
        NativeCompiledSerializer nativeCompiledSerializer = foundation.getFormatLord().getSerializer(NativeCompiledSerializer.class);
        return nativeCompiledSerializer.serializeOutToSpecificFile(file, controlProgram, new NativeOutFileSerializerInteraction(controlProgram, languageInfo),this, lastEditedBy);
    }

    /**
     * Sets the program's own format to WithoutPermissions before writing, so the program object
     * keeps that version afterwards; the serializer's result is not returned.
     */
    public void saveControlProgramToPreFiveFile(ControlProgram controlProgram, File file, String lastEditedBy) {
        controlProgram.setFormatVersion(FormatVersion.WithoutPermissions);
        NativeCompiledSerializer nativeCompiledSerializer = foundation.getFormatLord().getSerializer(NativeCompiledSerializer.class);
        nativeCompiledSerializer.serializeOutToSpecificFile(file, controlProgram, new NativeOutFileSerializerInteraction(controlProgram, languageInfo),this, lastEditedBy);
    }

    /**
     * The serializer found for the class is cast to NativeCompiledSerializer, so the class must
     * name that type or a subtype.
     */
    public boolean saveControlProgramToFile(ControlProgram controlProgram, File file, Class serializerClass, String lastEditedBy) {
        NativeCompiledSerializer nativeCompiledSerializer = (NativeCompiledSerializer) foundation.getFormatLord().getSerializer(serializerClass);
        return nativeCompiledSerializer.serializeOutToSpecificFile(file, controlProgram, new NativeOutFileSerializerInteraction(controlProgram, languageInfo), this, lastEditedBy);
    }

    public boolean saveControlProgramToSymbol(ControlProgram controlProgram, File file, Class serializerClass, String lastEditedBy) {
        SymbolSerializer symbolSerializer = (SymbolSerializer) foundation.getFormatLord().getSerializer(serializerClass);
        return symbolSerializer.serializeOutToSpecificFile(file, controlProgram, new NativeOutFileSerializerInteraction(controlProgram, languageInfo), this, lastEditedBy);
    }

    /**
     * Reads the buffer under the name "test" in the EndUser context; any serialization error fails
     * through NativeInSerializerInteraction.
     */
    public ControlProgram openControlProgramFromBuffer(byte[] buffer) {
        NativeCompiledSerializer nativeCompiledSerializer = foundation.getFormatLord().getSerializer(NativeCompiledSerializer.class);
        return nativeCompiledSerializer.serializeInFromBuffer(buffer, "test", true, new NativeInSerializerInteraction(), this, SerializationContext.EndUser);
    }

    public NativeInSerializerInteraction getNativeInSerializerInteraction() {
        return new NativeInSerializerInteraction();
    }

    public ControlProgram openSymbolFromBuffer(byte[] buffer) {
        SymbolSerializer symbolSerializer = foundation.getFormatLord().getSerializer(SymbolSerializer.class);
        return symbolSerializer.serializeInFromBuffer(buffer, "test", true, new NativeInSerializerInteraction(), this, SerializationContext.EndUser);
    }

    /**
     * Reading callbacks: every error fails with its debug text and the import warning is ignored.
     */
    private class NativeInSerializerInteraction implements NativeSerializer.NativeInSerializerInteraction {

        public void notifySerializationStarted(String informationAboutSerialization) {
        }

        public void showEiwImportWarning() {
        }

        public void reportSerializationError(ErrorHolder errorHolder) {
            throw new AssertionFailedError(errorHolder.toDebugString(languageInfo));
        }

        public ErrorHolder getErrorHolder(String errorId) {
            return null;
        }

        public LanguageInfo getLanguageInfo() {
            return languageInfo;
        }

        public void notifySerializationComplete(ControlProgram controlProgram) {
        }

        public boolean hasFatalErrors() {
            return false;
        }
    }

    /**
     * Single-value setter that returns the editor's error instead of failing, so tests can assert
     * on rejected values; it uses the creator's default value set.
     */
    public DisplayedFieldError setMicroblockProperty(Microblock microblock, ControlProgram controlProgram, LogicBlock destinationLogicBlock, Path path, String newValue) {
        MicroblockDefinition definition = (MicroblockDefinition) microblock.getDefinition();
        DisplayedFieldEditorInfo displayedFieldEditorInfo = new DisplayedFieldEditorInfo(this, controlProgram, controlProgram, this, null);
        PropertyDisplayedFieldEditor displayedFieldEditor = (PropertyDisplayedFieldEditor) definition.createDisplayedFieldEditor(displayedFieldEditorInfo, destinationLogicBlock.getLogicList(), microblock, controlProgram.getUndoLord(), serviceDirector, valueSetIdentifier);
        return displayedFieldEditor.setPropertyValue(path, newValue);
    }


    /**
     * Uses the creator's default value set and no property validation.
     */
    public PropertyDisplayedFieldEditor createPropertyDisplayedFieldEditorForFalseUI(Microblock microblock, ControlProgram controlProgram, LogicBlock microblocksLogicBlock) {
        return createPropertyDisplayedFieldEditorForFalseUI(microblock, controlProgram, microblocksLogicBlock.getLogicList(), valueSetIdentifier, null);
    }

    public PropertyDisplayedFieldEditor createPropertyDisplayedFieldEditorForFalseUI(Microblock microblock, ControlProgram controlProgram, LogicBlock microblocksLogicBlock, ValueSetIdentifier valueSetIdentifier) {
        return createPropertyDisplayedFieldEditorForFalseUI(microblock, controlProgram, microblocksLogicBlock.getLogicList(), valueSetIdentifier, null);
    }

    public PropertyDisplayedFieldEditor createPropertyDisplayedFieldEditorForFalseUI(Microblock microblock, ControlProgram controlProgram, LogicBlock microblocksLogicBlock, ValueSetIdentifier valueSetIdentifier, ControlProgramPropertyValidation controlProgramPropertyValidation) {
        return createPropertyDisplayedFieldEditorForFalseUI(microblock, controlProgram, microblocksLogicBlock.getLogicList(), valueSetIdentifier, controlProgramPropertyValidation);
    }

    /**
     * Builds the editor and then calls buildEditorUI with a TestDisplayedFieldFactoryInteraction,
     * unlike setMicroblockProperty, which never builds the editor's UI.
     */
    public PropertyDisplayedFieldEditor createPropertyDisplayedFieldEditorForFalseUI(Microblock microblock, ControlProgram controlProgram, LogicList microblocksLogicList, ValueSetIdentifier valueSetIdentifier, ControlProgramPropertyValidation controlProgramPropertyValidation) {
        MicroblockDefinition definition = (MicroblockDefinition) microblock.getDefinition();
        DisplayedFieldEditorInfo displayedFieldEditorInfo = new DisplayedFieldEditorInfo(this, controlProgram, controlProgram, this, controlProgramPropertyValidation);
        PropertyDisplayedFieldEditor displayedFieldEditor = (PropertyDisplayedFieldEditor) definition.createDisplayedFieldEditor(displayedFieldEditorInfo, microblocksLogicList, microblock, controlProgram.getUndoLord(), serviceDirector, valueSetIdentifier);
        displayedFieldEditor.buildEditorUI(new TestDisplayedFieldFactoryInteraction());

        return displayedFieldEditor;
    }

    /**
     * Applies every holder in order and reports all problems together at the end. An editor is
     * reused while consecutive holders share a value set and rebuilt when it changes: sets A, A,
     * B, A create editors at the first, third and fourth holders. A holder expecting an error adds
     * a failure when none came; otherwise any returned error is collected.
     */
    public void setMicroblockProperty(Microblock microblock, ControlProgram controlProgram, LogicBlock destinationLogicBlock, SetPropertyHolder ... holders) {
        ValueSetIdentifier lastValueSetIdentifier = null;
        MicroblockDefinition definition = (MicroblockDefinition) microblock.getDefinition();
        PropertyDisplayedFieldEditor displayedFieldEditor = null;
        DisplayedFieldEditorInfo displayedFieldEditorInfo = new DisplayedFieldEditorInfo(this, controlProgram, controlProgram, this, null);

        List<DisplayedFieldError> errors = new ArrayList<DisplayedFieldError>();
        for (int index = 0; index < holders.length; index++) {
            SetPropertyHolder holder = holders[index];
            ValueSetIdentifier thisValueSetIdentifier = holder.getValueSetIdentifier();
            // equals is called on the holder's identifier, so every holder needs a non-null value
            // set.
            if ((displayedFieldEditor == null) || !thisValueSetIdentifier.equals(lastValueSetIdentifier)) {
                displayedFieldEditor = (PropertyDisplayedFieldEditor) definition.createDisplayedFieldEditor(displayedFieldEditorInfo, destinationLogicBlock.getLogicList(), microblock, controlProgram.getUndoLord(), serviceDirector, thisValueSetIdentifier);
            }
            lastValueSetIdentifier = thisValueSetIdentifier;
            try {
                DisplayedFieldError displayedFieldError = displayedFieldEditor.setPropertyValue(holder.getPath(), holder.getNewValue());
                if (holder.isExpectedError()) {
                    if (displayedFieldError == null) {
                        errors.add(new DisplayedFieldError() {
                            public String getMessage(LanguageInfo languageInfo) {
                                return "Expected an error. Didn't get one for " + holder;
                            }

                            public String toString() {
                                return getMessage(TestFoundationCreator.this.languageInfo);
                            }
                        });
                    }
                }
                else {
                    if (displayedFieldError != null) {
                        errors.add(displayedFieldError);
                    }
                }
            }
            catch (Exception e) {
                // An exception from the editor is reported as a missing property when the path has
                // no property info; any other cause is rethrown wrapped in a RuntimeException.
                PropertyInfo propertyInfo = displayedFieldEditor.getPropertyInfo(holder.getPath());
                if (propertyInfo == null) {
                    throw new AssertionFailedError("Property for " + microblock.getDefinition() + " does not exist: " + holder.getPath());
                }
                throw new RuntimeException(e);
            }
        }

        if (!errors.isEmpty()) {
            throw new AssertionFailedError("Errors occurred while setting properties for " + microblock.getReferenceName() + "\n" + dumpList(errors));
        }
    }

    /**
     * Encodes the PNG bytes as signed decimals, each followed by a comma, and wraps the whole text
     * in double quotes, so bytes 5 and -3 give the text 5,-3, inside quotes. A write failure
     * prints and returns null.
     */
    public static String convertImageToString(BufferedImage image) {
        StringBuffer buffer = new StringBuffer();

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "PNG", byteArrayOutputStream);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        byte[] imageBytes = byteArrayOutputStream.toByteArray();
        for (int index = 0; index < imageBytes.length; index++) {
            byte aByte = imageBytes[index];
            buffer.append(Byte.toString(aByte)).append(',');
        }
        try {
            byteArrayOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "\"" + buffer.toString() + "\"";
    }

    /**
     * Expects the comma list without the surrounding quotes. Empty tokens are skipped, so a
     * trailing comma adds nothing and "5,-3," gives two bytes. Empty input returns null, a token
     * outside -128 to 127 throws NumberFormatException, and data ImageIO cannot read gives null.
     */
    public static BufferedImage convertStringToImage(String imageBytesAsString) {
        StringTokenizer tokenizer = new StringTokenizer(imageBytesAsString, ",", false);
        int count = tokenizer.countTokens();
        if (count == 0) {
            return null;
        }
        int index = 0;
        byte[] imageBytes = new byte[count];
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            byte aByte = Byte.parseByte(token);
            imageBytes[index] = aByte;
            index++;
        }
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(imageBytes);
        try {
            return ImageIO.read(byteArrayInputStream);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Decodes the text first, hands the image and its name to the editor, then places the figure
     * at origin.
     */
    public ImageFigure addImageFigure(Point origin, String imageData, String imageName, ControlProgram controlProgram) {
        BufferedImage image = convertStringToImage(imageData);
        Definition definition = getDefinition("image");
        AddImageEditor editor = (AddImageEditor) definition.createAddEditor(serviceDirector, true, controlProgram.getUndoLord(), controlProgram.getLogicBlock(), this, controlProgram, valueSetIdentifier, controlProgram.getResourceDirector(), controlProgram.getGraphicInfo(), getApplicationContext(), controlProgram, controlProgram);
        editor.setImage(image, imageName);
        return editor.createImage(origin, false);
    }

    /**
     * Drives the interactive path with a stub that returns the given file for any filter and fails
     * on an invalid image, using the exception's message when there is one.
     */
    public ImageFigure addImageFigure(Point origin, final File imageFile, ControlProgram controlProgram) {
        Definition definition = getDefinition("image");
        AddImageEditor editor = (AddImageEditor) definition.createAddEditor(serviceDirector, true, controlProgram.getUndoLord(), controlProgram.getLogicBlock(), this, controlProgram, valueSetIdentifier, controlProgram.getResourceDirector(), controlProgram.getGraphicInfo(), getApplicationContext(), controlProgram, controlProgram);
        editor.startInteractiveEditing(new AddImageEditor.ImageInteraction() {
            public File promptForImageFile(FileFilterEx fileFilterEx) {
                return imageFile;
            }

            public void reportInvalidImage(Exception e) {
                if (e != null) {
                    throw new AssertionFailedError(e.getMessage());
                }
                else {
                    throw new AssertionFailedError("Invalid image");
                }
            }
        });
        return editor.createImage(origin, false);
    }

    public ControlProgram openControlProgram(File file) {
        return openControlProgram(file, null);
    }

    /**
     * An empty serializer class array is passed, and the stub interaction answers every file
     * prompt with the given file.
     */
    public ControlProgram openControlProgram(File file, ErrorHandler errorHandler) {
        FileSerializationService fileSerializationService = foundation.getServiceDirector().getService(FileSerializationService.class);
        ControlProgram controlProgram = fileSerializationService.serializeInUnknownFileType(new Class[0], getLanguageInfo(), true, new QuitelyOpenFileInteraction(file, errorHandler), this, SerializationContext.EndUser);
        return controlProgram;
    }

    /**
     * The returned interaction has no ErrorHandler.
     */
    public FileSerializationService.SerializeInUnknownInteraction getSerializeInUnknownInteraction(final File file) {
        return new QuitelyOpenFileInteraction(file, null);
    }

    /**
     * File-open callbacks bound to one file: errors are prefixed with its path, and both reader
     * interactions are a TestingSerializerInteraction sharing the same handler.
     */
    private class QuitelyOpenFileInteraction implements FileSerializationService.SerializeInUnknownInteraction {
        private File file;
        private ErrorHandler errorHandler;

        public QuitelyOpenFileInteraction(File file, ErrorHandler errorHandler) {
            this.file = file;
            this.errorHandler = errorHandler;
        }

        public LanguageInfo getLanguageInfo() {
            return languageInfo;
        }

        public FileAndFormat promptForInFile(File suggestedInDirectory, List<FileFilterEx> allowedFileFilters) {
            return new FileAndFormat(file, null);
        }

        public void reportPreSerializationError(ErrorHolder errorHolder) {
            throw new AssertionFailedError("For file " + file.getAbsolutePath() + "\n" + errorHolder.toDebugString(getLanguageInfo()));
        }

        public NativeSerializer.NativeInSerializerInteraction getNativeSerializerInteraction() {
            return new TestingSerializerInteraction(file, errorHandler);
        }

        public XeikonSerializer.XeikonInSerializerInteraction getXeikonSerializerInteraction() {
            return new TestingSerializerInteraction(file, errorHandler);
        }
    }

    /**
     * ErrorHandler that records whether an error of the sought type arrived. For that type it
     * returns shouldContinue, so with false the caller still fails on it; any other type returns
     * false.
     */
    public static class FindExpectedIllegalErrorDetector implements ErrorHandler {
        private boolean foundSoughtError = false;
        private ErrorHolder.ErrorType soughtErrorType;
        private boolean shouldContinue;

        public FindExpectedIllegalErrorDetector(ErrorHolder.ErrorType soughtErrorType, boolean shouldContinue) {
            this.soughtErrorType = soughtErrorType;
            this.shouldContinue = shouldContinue;
        }

        public boolean handleError(ErrorHolder errorHolder) {
            if (soughtErrorType == errorHolder.getErrorType()) {
                foundSoughtError = true;
                return shouldContinue;
            }
            return false;
        }

        /**
         * Call after the operation; fails if the sought type never arrived.
         */
        public void assertFoundSoughtError() {
            Assert.assertTrue(foundSoughtError);
        }
    }

    /**
     * Same acceptance rules as TestNativeOutSerializerInteraction, but the failure message names
     * the file.
     */
    private class TestingSerializerInteraction extends BasicSerializeErrorInteraction implements NativeSerializer.NativeInSerializerInteraction, XeikonSerializer.XeikonInSerializerInteraction {
        private File file;
        private ErrorHandler errorHandler;

        private TestingSerializerInteraction(File file, ErrorHandler errorHandler) {
            super(TestFoundationCreator.this.languageInfo);
            this.file = file;
            this.errorHandler = errorHandler;
        }


        @Override
        public void reportSerializationError(ErrorHolder errorHolder) {
            if (isIgnorableError(errorHolder) || ((errorHandler != null) && errorHandler.handleError(errorHolder))) {
                return;
            }
            throw new AssertionFailedError("For file " + file.getAbsolutePath() + "\n" + errorHolder.toDebugString(getLanguageInfo()));
        }

        public void showEiwImportWarning() {
        }
    }

    public String getFileNameSansExtension(File file) {
        return getFileNameSansExtension(file.getName());
    }

    /**
     * Cuts at the last dot: "a.b.c" gives "a.b", "name" stays "name", and ".hidden" gives an empty
     * string.
     */
    public String getFileNameSansExtension(String fileName) {
        int indexOfDot = fileName.lastIndexOf('.');
        if (indexOfDot == -1) {
            return fileName;
        }
        return fileName.substring(0, indexOfDot);
    }

    public boolean isDesignTime() {
        return false;   // This test framework assumes deployment time
    }

    /**
     * Rebuilds a multiblock's receptacles from its inner block, using the default value set.
     */
    public void refreshMultiblockReceptacles(Multiblock multiblock, ControlProgram controlProgram, LogicBlock logicBlockContainingMultiblock) {
        MultiblockShapeService multiblockShapeService = serviceDirector.getService(MultiblockShapeService.class);
        multiblockShapeService.refreshReceptacles(multiblock, logicBlockContainingMultiblock.getLogicList(), controlProgram, getValueSetIdentifier());
    }

    /**
     * Undo and redo go through the program's undo lord with this creator as the interaction.
     */
    public void undo(ControlProgram controlProgram) {
        UndoService undoService = serviceDirector.getService(UndoService.class);
        undoService.undo(controlProgram.getUndoLord(), controlProgram, this);
    }

    public void redo(ControlProgram controlProgram) {
        UndoService undoService = serviceDirector.getService(UndoService.class);
        undoService.redo(controlProgram.getUndoLord(), controlProgram, this);
    }

    public NativeSerializer.NativeOutFileSerializerInteraction getNativeOutFileSerializerInteraction(ControlProgram controlProgram) {
        return new NativeOutFileSerializerInteraction(controlProgram, languageInfo);
    }
    /**
     * Static file-save callbacks: they write the whole top-level block with all value sets and a
     * preview, update the current program, refuse pound signs in names, and fail on any error or
     * illegal name.
     */
    private static class NativeOutFileSerializerInteraction implements NativeSerializer.NativeOutFileSerializerInteraction {
        private ControlProgram controlProgram;
        private LanguageInfo languageInfo;

        public NativeOutFileSerializerInteraction(ControlProgram controlProgram, LanguageInfo languageInfo) {
            this.controlProgram = controlProgram;
            this.languageInfo = languageInfo;
        }

        public void warnUserFileNameIsIllegal(String fileName, String reason) {
            throw new AssertionFailedError("File name '" + fileName + "' is illegal: " + reason);
        }

        public boolean shouldUpdateCurrentControlProgram() {
            return true;
        }

        public LogicBlock getTopLevelLogicBlockToWriteOut() {
            return controlProgram.getLogicBlock();
        }

        public LogicList getTopLevelLogicListToWriteOut() {
            return controlProgram.getLogicBlock().getLogicList();
        }

        public LanguageInfo getLanguageInfo() {
            return languageInfo;
        }

        public List<ValueSetIdentifier> getValueSets() {
            return controlProgram.getValueSetLord().getValueSetIdentifiers();
        }

        public boolean shouldIncludePreviewImage() {
            return true;
        }

        public boolean shouldOnlyCopyReferencedControlProgramMetaMicroblocks() {
            return false;
        }

        public void notifySerializationStarted(String informationAboutSerialization) {
        }

        public void reportSerializationError(ErrorHolder errorHolder) {
            throw new AssertionFailedError("Error occured: " + errorHolder.getMessage(languageInfo));
        }

        public ErrorHolder getErrorHolder(String errorId) {
            return null;
        }

        public void notifySerializationComplete(ControlProgram controlProgram) {
        }

        public boolean hasFatalErrors() {
            return false;
        }

        public boolean allowPoundSignsInFileName() {
            return false;
        }
    }

    /**
     * Rebuilds a program into a new ControlProgram from definitions only: microblocks keep name
     * and location but take default properties, wires keep type and joints, labels keep name,
     * direction and location, and figures are skipped. The source's resource director and graphic
     * info are passed to the editors.
     */
    public ControlProgram copyControlProgramUsingDefaults(ControlProgram controlProgramToCopy, boolean isMetric) {
        ControlProgram newControlProgram = new ControlProgram(foundation.getControlProgramLord(), this, languageInfo);
        copyLogicBlockUsingDefaults(controlProgramToCopy.getLogicBlock(), newControlProgram.getLogicBlock(), newControlProgram.getUndoLord(), newControlProgram, isMetric, controlProgramToCopy.getResourceDirector(), controlProgramToCopy.getGraphicInfo(), controlProgramToCopy, newControlProgram);
        return newControlProgram;
    }

    private void copyLogicBlockUsingDefaults(final LogicBlock sourceLogicBlock, final LogicBlock destinationLogicBlock, final UndoList destinationUndoList, final Modifiable destinationModifiable, final boolean isMetric, final ResourceDirector resourceDirector, final GraphicPropertyService.GraphicInfo graphicInfo, final RnetMenuOrderContainer rnetMenuOrderContainer, final ControlProgram controlProgram) {
        // Visits the source list's elements and replays each one through an add editor bound to
        // the destination block.
        sourceLogicBlock.getLogicList().visitElements(15, new LogicListVisitor() {
            public void visitingMicroblock(Microblock microblock) {
                // Passes false as the second argument, where the add helpers above pass true.
                AddMicroblockEditor addEditor = (AddMicroblockEditor) microblock.getMicroblockDefinition().createAddEditor(serviceDirector, false, destinationUndoList, destinationLogicBlock, TestFoundationCreator.this, destinationModifiable, valueSetIdentifier, resourceDirector, graphicInfo, getApplicationContext(), rnetMenuOrderContainer, controlProgram);
                addEditor.setReferenceName(microblock.getReferenceName());
                Microblock addedMicroblock = addEditor.addMicroblockAtLocation(microblock.getLocation());
                // The copied multiblock's own block receives a recursive copy of the original's
                // inner block.
                if (microblock.isMultiblock()) {
                    Multiblock multiblock = (Multiblock) microblock;
                    Multiblock addedMultiblock = (Multiblock) addedMicroblock;
                    copyLogicBlockUsingDefaults(multiblock.getLogicBlock(), addedMultiblock.getLogicBlock(), destinationUndoList, destinationModifiable, isMetric, resourceDirector, graphicInfo, rnetMenuOrderContainer, controlProgram);
                }
            }

            public void visitingWire(Wire wire) {
                AddWireEditor editor = (AddWireEditor) wire.getDefinition().createAddEditor(serviceDirector, false, destinationUndoList, destinationLogicBlock, TestFoundationCreator.this, destinationModifiable, valueSetIdentifier, resourceDirector, graphicInfo, getApplicationContext(), rnetMenuOrderContainer, controlProgram);
                // Uses initializeType rather than specifyType as addWire does; joints are added
                // without auto-attach.
                editor.initializeType(wire.getType());
                List<Point> copyOfJoints = wire.getCopyOfJoints();
                Iterator<Point> iterator = copyOfJoints.iterator();
                while (iterator.hasNext()) {
                    Point joint = iterator.next();
                    editor.addJoint(joint, false);
                }
                editor.requestToStopEditing();
            }

            public void visitingLabel(Label label) {
                AddLabelEditor editor = (AddLabelEditor) label.getDefinition().createAddEditor(serviceDirector, false, destinationUndoList, destinationLogicBlock, TestFoundationCreator.this, destinationModifiable, valueSetIdentifier, resourceDirector, graphicInfo, getApplicationContext(), rnetMenuOrderContainer, controlProgram);
                editor.setDisplayName(label.getDisplayName());
                editor.setInput(label.isInput());
                editor.setFinalLocation(label.getLocation(), false);
            }

            // Figures are not copied.
            public void visitingFigure(Figure figure) {
            }
        });
    }

    /**
     * Wraps the file in a zip stream inputter and closes the three streams before returning it;
     * any failure prints and fails with a generic message.
     */
    public DataInputter readZipFile(File sourceFile) {
        try {
            FileInputStream fileInputStream = new FileInputStream(sourceFile);
            BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
            ZipInputStream zipInputStream = new ZipInputStream(bufferedInputStream);
            ZipStreamDataInputter zipStreamDataInputter = new ZipStreamDataInputter(zipInputStream);
            zipInputStream.close();
            bufferedInputStream.close();
            fileInputStream.close();
            return  zipStreamDataInputter;
        }
        catch (Throwable t) {
            t.printStackTrace();
            throw new AssertionFailedError("Unexpected error occured");
        }
    }

    /**
     * Uses LogicBuilderInputterInteraction and checks isValid after construction. Because the
     * catch takes any Throwable, the invalid-signature failure thrown above is caught too and
     * surfaces as the generic message after its stack trace prints.
     */
    public DataInputter readSignedZipFile(File sourceFile) {
        try {
            FileInputStream fileInputStream = new FileInputStream(sourceFile);
            BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
            ZipInputStream zipInputStream = new ZipInputStream(bufferedInputStream);
            SignedZipStreamInputterInteraction zipInteraction = new LogicBuilderInputterInteraction();
            SecureSignedZipStreamDataInputter zipStreamDataInputter = new SecureSignedZipStreamDataInputter(zipInputStream, zipInteraction);
            zipInputStream.close();
            bufferedInputStream.close();
            fileInputStream.close();
            if (!zipInteraction.isValid()) {
                throw new AssertionFailedError("Signature invalid! " + sourceFile.getAbsolutePath());
            }
            return zipStreamDataInputter;
        }
        catch (Throwable t) {
            t.printStackTrace();
            throw new AssertionFailedError("Unexpected error occured");
        }
    }

    /**
     * Editor for the order of the program's top-level block, with this creator and the program as
     * callbacks.
     */
    public EditOrderEditor createEditOrderEditor(ControlProgram controlProgram) {
        OrderedMicroblockListService editOrderService = getService(OrderedMicroblockListService.class);
        DisplayedFieldEditorInfo displayedFieldEditorInfo = new DisplayedFieldEditorInfo(this, controlProgram, controlProgram, this, null); 
        return editOrderService.createEditor(controlProgram.getLogicBlock(), getServiceDirector(), getValueSetIdentifier(), displayedFieldEditorInfo, controlProgram);
    }

    /**
     * Expects no reference-name conflicts.
     */
    public void merge(ControlProgram controlProgramToMergeFrom, ControlProgram controlProgramToMergeInto, Point startingLocation, Point endingLocation) {
        merge(new NoConflictsExpectedMergeInteraction(), controlProgramToMergeFrom, controlProgramToMergeInto, startingLocation, endingLocation);
    }

    /**
     * Starts the merge from the source's top block and value sets into the destination's top
     * block, value sets and undo lord under the label "test merge", then places it with a start
     * location and a final location without snapping.
     */
    public void merge(MergeService.MergeInteraction mergeInteraction, ControlProgram controlProgramToMergeFrom, ControlProgram controlProgramToMergeInto, Point startingLocation, Point endingLocation) {
        MergeService mergeService = getService(MergeService.class);
        CompoundMemento.Description description = new CompoundMemento.Description() {
            public String getDescription(LanguageInfo languageInfo) {
                return "test merge";
            }
        };
        MergeEditor editor = mergeService.beginMerge(mergeInteraction, controlProgramToMergeFrom, controlProgramToMergeInto, controlProgramToMergeFrom.getLogicBlock(), controlProgramToMergeFrom.getValueSetLord(), controlProgramToMergeInto.getLogicBlock(), controlProgramToMergeInto.getValueSetLord(), controlProgramToMergeInto.getUndoLord(), controlProgramToMergeInto, this, true, description, languageInfo);
        editor.setStartingLocation(startingLocation);
        editor.setFinalLocation(endingLocation, false);
    }

    /**
     * Any name conflict fails; value-set prompts are always accepted and recorded in the public
     * flag, which mergeStarted resets.
     */
    public static class NoConflictsExpectedMergeInteraction implements MergeService.MergeInteraction {
        public boolean wasPromptedForValueSets = false;

        public void mergeStarted() {
            wasPromptedForValueSets = false;
        }

        public void mergeComplete() {

        }

        public void conflictingReferenceNameFound(Microblock microblock, LogicList microblockLogicList) {
            throw new AssertionFailedError("Found an unexpected conflict with " + microblock.getReferenceName());
        }

        public boolean promptToEnableValueSets(ValueSetIdentifierLord destinationValueSetIdentifierLord, List<MergeService.MergingValueSetIdentifier> newValueSetIdentifiers) {
            wasPromptedForValueSets = true;
            return true;
        }
    }

    /**
     * Copies the given items from the program's top block, with this creator in both callback
     * slots.
     */
    public void copy(ControlProgram controlProgram, LogicList itemsToCopy) {
        CopyService copyService = getService(CopyService.class);
        copyService.copy(controlProgram, controlProgram.getLogicBlock(), itemsToCopy, languageInfo, this, this);
    }

    public void paste(ControlProgram destinationControlProgram, Point endingPoint) {
        paste(destinationControlProgram, destinationControlProgram.getLogicBlock(), endingPoint);
    }

    /**
     * Pastes into the given block with a stub that fails on any serialization error and a merge
     * interaction that fails on name conflicts, then places the paste via a waypoint at the origin
     * and a final point, neither snapped.
     */
    public void paste(ControlProgram destinationControlProgram, LogicBlock destinationLogicBlock, Point endingPoint) {
        PasteService pasteService = getService(PasteService.class);
        MergeEditor editor = pasteService.paste(new PasteService.PasteInteraction() {
            public void notifySerializationStarted(String informationAboutSerialization) {

            }

            public void reportSerializationError(ErrorHolder errorHolder) {
                throw new AssertionFailedError("An unexpected error occured:" + errorHolder.toDebugString(languageInfo));
            }

            public ErrorHolder getErrorHolder(String errorId) {
                return null;
            }

            public LanguageInfo getLanguageInfo() {
                return languageInfo;
            }

            public boolean hasFatalErrors() {
                return false;
            }

            public void notifySerializationComplete(ControlProgram controlProgram) {
            }
        }, new NoConflictsExpectedMergeInteraction(), destinationControlProgram, destinationLogicBlock, destinationControlProgram.getValueSetLord(), languageInfo, destinationControlProgram.getUndoLord(), destinationControlProgram, this, this);

        editor.setWayPoint(new Point(0, 0), false);
        editor.setFinalLocation(endingPoint, false);
    }

    /**
     * Fails on every serialization error with its debug text.
     */
    private class BasicTestSerializationErrorInteraction implements SerializeErrorInteraction {

        public void notifySerializationStarted(String informationAboutSerialization) {
        }

        public void reportSerializationError(ErrorHolder errorHolder) {
            throw new AssertionFailedError(errorHolder.toDebugString(languageInfo));
        }

        public ErrorHolder getErrorHolder(String errorId) {
            return null;
        }

        public LanguageInfo getLanguageInfo() {
            return languageInfo;
        }

        public void notifySerializationComplete(ControlProgram controlProgram) {
        }

        public boolean hasFatalErrors() {
            return false;
        }
    }

    /**
     * Returns a new instance on every call.
     */
    public SerializeErrorInteraction getSerializeErrorInteraction() {
        return new BasicTestSerializationErrorInteraction();
    }


    /**
     * Simulates in the creator's default value set.
     */
    public SimulationEditor createSimulator(ControlProgram controlProgram) {
        return createSimulator(controlProgram, valueSetIdentifier);
    }

    /**
     * Each call builds a new SimulationPainterLord, a fresh serialization-error interaction and a
     * TestSimulationInteraction, then initializes the editor for the program, English and the
     * value set.
     */
    public SimulationEditor createSimulator(ControlProgram controlProgram, ValueSetIdentifier valueSetIdentifier) {
        SimulationService simulationService = getService(SimulationService.class);
        SimulationEditor editor = simulationService.createSimulationEditor(this, new SimulationPainterLord(), getSerializeErrorInteraction(), new TestSimulationInteraction(), this, null);
        editor.initialize(controlProgram, getLanguageInfo(), valueSetIdentifier);
        return editor;
    }

    private class TestSimulationInteraction implements SimulationEditor.SimulationInteraction {

        public void reportError(String errorMessage) {
            // Throws AssertionError, not AssertionFailedError, so a catch of AssertionFailedError
            // does not take it.
            throw new AssertionError("Expected error during simulation: " + errorMessage);
        }

        public void simulationStopped() {
        }
    }

    /**
     * Reads an output receptacle's simulated value as a string and compares it exactly as a float:
     * "72.5" matches 72.5 but "72.50001" does not. A failure creating the value fails the test.
     */
    public void checkSimulationMicroblockOutputValue(SimulationEditor editor, Microblock microblock, int receptacleIndex, float expectedValue) {
        checkForReceptaclesExistance(microblock, receptacleIndex);

        SimulationValue simulationValue = null;
        try {
            simulationValue = editor.createSimulationValue(microblock, receptacleIndex);
        } catch (Exception e) {
            e.printStackTrace();
            throw new AssertionFailedError("Unexcepted error: " + e.getMessage());
        }
        String stringValue = (String) simulationValue.getValue();
        // A non-numeric string such as "on" throws NumberFormatException here instead of failing
        // the assertion.
        Float value = Float.parseFloat(stringValue);
        // The Float unboxes, so this is an exact primitive comparison; a NaN value never equals
        // the expected one.
        if (value != expectedValue) {
            throw new AssertionFailedError("Expected '" + expectedValue + "' but found '" + value + "' for microblock (" + microblock.getReferenceName() + ") receptacle " + receptacleIndex);
        }
    }

    /**
     * Same as the float form but reads the value with getSimulationBoolean.
     */
    public void checkSimulationMicroblockOutputValue(SimulationEditor editor, Microblock microblock, int receptacleIndex, boolean expectedValue) {
        checkForReceptaclesExistance(microblock, receptacleIndex);

        SimulationValue simulationValue = null;
        try {
            simulationValue = editor.createSimulationValue(microblock, receptacleIndex);
        } catch (Exception e) {
            e.printStackTrace();
            throw new AssertionFailedError("Unexcepted error: " + e.getMessage());
        }
        String stringValue = (String) simulationValue.getValue();
        boolean value = getSimulationBoolean(stringValue);
        if (value != expectedValue) {
            throw new AssertionFailedError("Expected '" + expectedValue + "' but found '" + value + "' for microblock (" + microblock.getReferenceName() + ") receptacle " + receptacleIndex);
        }

    }

    /**
     * Reads through the editor's display value for the receptacle instead of
     * createSimulationValue; a null display value fails.
     */
    public void checkSimulationOutputValueViaDisplayValue(SimulationEditor simulationEditor, Microblock microblock, int outputReceptacleIndex, boolean expectedValue) {
        Receptacle receptacle = microblock.getReceptacleAtIndex(false, outputReceptacleIndex);

        if (receptacle == null) {
            throw new AssertionFailedError(new StringBuilder().append("The microblock '").append(microblock.getReferenceName()).append("' (").append(microblock.getDefinitionName()).append(") has no output receptacle at index ").append(outputReceptacleIndex).append(". ")
                                                              .append("Remember the receptacleIndex is an actual position starting from the top and NOT it's index in a list. Meaning, you can have gaps if nothing is at a given index.").toString());
        }

        SimulationEditor.SimulationDisplayValue displayValue = simulationEditor.getSimulationDisplayValue(receptacle);
        if (displayValue == null) {
            throw new AssertionFailedError("Failed to locate receptacle!");
        }

        String value = (String) displayValue.getSimulationValue().getValue();
        boolean valueAsBoolean = getSimulationBoolean(value);
        if (!(expectedValue == valueAsBoolean)) {
            throw new AssertionFailedError("Expected '" + expectedValue + "' but found '" + value + "' for microblock '" + microblock.getReferenceName());
        }
    }

    /**
     * Returns true only for "on" or "true" in any letter case; every other string, null included,
     * gives false.
     */
    public boolean getSimulationBoolean(String simulatorValue) {
        boolean value = false;
        if ("on".equalsIgnoreCase(simulatorValue) || "true".equalsIgnoreCase(simulatorValue)) {
            value = true;
        }
        else if ("off".equalsIgnoreCase(simulatorValue) && "false".equalsIgnoreCase(simulatorValue)) {
            throw new AssertionFailedError("Unexpected boolean value. Expected on/off, true/false, but found '" + simulatorValue);
        }
        return value;
    }

    /**
     * Evaluates the property's text in the editor's value set and compares it as a boolean, so any
     * text other than on or true counts as false.
     */
    public void checkSimulationMicroblockPropertyValue(SimulationEditor simulationEditor, Microblock microblock, boolean expectedValue, Path path) {
        String value = microblock.evaluateTextValue(path, simulationEditor.getValueSetIdentifier());
        boolean valueAsBoolean = getSimulationBoolean(value);
        if (!(expectedValue == valueAsBoolean)) {
            throw new AssertionFailedError("Expected '" + expectedValue + "' but found '" + value + "' for microblock '" + microblock.getReferenceName() + "\nPath: " + path);
        }
    }

    /**
     * Only output receptacles are checked.
     */
    private void checkForReceptaclesExistance(Microblock microblock, int receptacleIndex) {
        if (microblock.getReceptacleAtIndex(false, receptacleIndex) == null) {
            throw new AssertionFailedError(new StringBuilder().append("The microblock '").append(microblock.getReferenceName()).append("' (").append(microblock.getDefinitionName()).append(") has no output receptacle at index ").append(receptacleIndex).append(". ")
                                           .append("Remember the receptacleIndex is an actual position starting from the top and NOT it's index in a list. Meaning, you can have gaps if nothing is at a given index.").toString());
        }
    }

    public FileAndFormat saveControlProgramToFileViaFileSerializationService(ControlProgram controlProgram, File file, Class serializerClass) {
        // Records "Test Framework" as the last editor.
        return saveControlProgramToFileViaFileSerializationService(controlProgram, file, serializerClass, "Test Framework");
    }

    /**
     * Saves through FileSerializationService limited to the one serializer class; the test
     * interaction answers prompts with the given file and that class.
     */
    public FileAndFormat saveControlProgramToFileViaFileSerializationService(ControlProgram controlProgram, File file, Class serializerClass, String lastEditedBy) {
        FileSerializationService fileSerializationService = getService(FileSerializationService.class);
        FileAndFormat fileAndFormat = fileSerializationService.serializeOutUnknownFileType(controlProgram, new Class[]{serializerClass}, new TestSerializeOutUnknownInteraction(controlProgram, file, serializerClass, languageInfo, true), this, lastEditedBy);
        return fileAndFormat;
    }

    /**
     * Save callbacks: they can force prompting, answer at most two prompts with the file and then
     * null, always overwrite and take ownership, and fail on read-only, locked or illegal names.
     * No current file and no other-format interaction are supplied.
     */
    public static class TestSerializeOutUnknownInteraction implements FileSerializationService.SerializeOutUnknownInteraction {
        private ControlProgram controlProgram;
        private File destinationFile;
        private LanguageInfo languageInfo;
        private boolean forceFilePrompt;
        private Class serializerClass;
        private int promptForFileCount = 0;

        public TestSerializeOutUnknownInteraction(ControlProgram controlProgram, File destinationFile, Class serializerClass, LanguageInfo languageInfo, boolean forceFilePrompt) {
            this.serializerClass = serializerClass;
            this.controlProgram = controlProgram;
            this.destinationFile = destinationFile;
            this.languageInfo = languageInfo;
            this.forceFilePrompt = forceFilePrompt;
        }

        public LanguageInfo getLanguageInfo() {
            return languageInfo;
        }

        public void reportPreSerializationError(ErrorHolder errorHolder) {
            throw new AssertionFailedError("Pre-serialization error " + errorHolder.getMessage(languageInfo));
        }

        public boolean forceFilePrompt() {
            return forceFilePrompt;
        }

        public FileAndFormat getCurrentFileAndFormat(ControlProgram controlProgram) {
            return null;
        }

        /**
         * Counts 0 and 1 both answer with the file, so only the third prompt gets null.
         */
        public FileAndFormat promptForOutFile(ControlProgram controlProgram, List<FileFilterEx> filters, File suggestedFile) {
            if (promptForFileCount > 1) {
                return null;
            }
            promptForFileCount++;
            return new FileAndFormat(destinationFile, serializerClass);
        }

        public OverwriteState shouldOverwrite(File file) {
            return OverwriteState.Overwrite;
        }

        public void warnUserFileIsReadOnly(File file) {
            throw new AssertionFailedError("Destination file '" + file.getAbsolutePath() + "' is read only");
        }

        public boolean warnUserFileIsLockedAndMustBeRenamed(File file) {
            throw new AssertionFailedError("Destination file '" + file.getAbsolutePath() + "' is locked. You cannot overwrite a locked file!");
        }

        public NativeSerializer.NativeOutFileSerializerInteraction getNativeOutFileSerializerInteraction() {
            return new NativeOutFileSerializerInteraction(controlProgram, languageInfo);
        }

        public XeikonSerializer.XeikonOutSerializerInteraction getXeikonOutSerializerInteraction() {
            return null;
        }

        public boolean shouldAutoCorrectFileName() {
            return false;
        }

        public boolean warnUserFileNameIsIllegalWithAutoCorrect(String fileName, String reason) {
            throw new AssertionFailedError("Destination file name '" + fileName + "' is illegal: " + reason);
        }

        public boolean confirmUserWantsToTakeFileOwnership() {
            return true;
        }
    }

    /**
     * Forced prompting is always on here.
     */
    public FileSerializationService.SerializeOutUnknownInteraction getSerializeOutUnknownInteraction(ControlProgram controlProgram, File destinationFile, Class serializerClass) {
        return new TestSerializeOutUnknownInteraction(controlProgram, destinationFile, serializerClass, languageInfo, true);
    }


    /**
     * Builds a PathInstance from the path text and the attribute.
     */
    public void checkPropertyValue(Microblock microblock, String path, String attribute, String expectedValue, ValueSetIdentifier valueSetIdentifier) {
        PathInstance pathInstance = new PathInstance(path, attribute);
        checkPropertyValue(microblock, pathInstance, expectedValue, valueSetIdentifier);
    }

    /**
     * The value set is required. The stored value must equal the expected string exactly: a null
     * expectedValue never matches, and a null stored value throws NullPointerException at equals.
     */
    public void checkPropertyValue(Microblock microblock, Path path, String expectedValue, ValueSetIdentifier valueSetIdentifier) {
        if (valueSetIdentifier == null) {
            throw new AssertionFailedError("checkPropertyValue called with null valueset!");
        }
        String value = microblock.getPropertyValue(path, valueSetIdentifier);
        if (!value.equals(expectedValue)) {
            throw new AssertionFailedError("Expected '" + expectedValue + "' but found '" + value + "' at" +
                                           " '" + path + "' for microblock " + microblock.getReferenceName());
        }
    }
    
    /**
     * Goes through the string overload, so a new PathInstance is built from the well-known path's
     * parts.
     */
    public void checkPropertyValue(Microblock microblock, WellKnownProperty wellKnownProperty, String expectedValue, ValueSetIdentifier valueSetIdentifier) {
        Path path = microblock.getWellKnownPropertyXPath(wellKnownProperty);
        if (path == null) {
            throw new AssertionFailedError("The microblock does not have the sought well known property.");
        }
        checkPropertyValue(microblock, path.getPath(), path.getAttribute(), expectedValue, valueSetIdentifier);
    }


    /**
     * Resolves the GQL expression to a path through the microblock's definition; an unresolvable
     * expression fails.
     */
    public void checkPropertyValueFromGQL(Microblock microblock, String gqlExpression, String expectedValue, ValueSetIdentifier valueSetIdentifier) {
        Path path = microblock.getMicroblockDefinition().getPathFromGQL(gqlExpression);
        if (path == null) {
            throw new AssertionFailedError("invalid gql expression '" + gqlExpression + "' for microblock " + microblock.getDefinitionName());
        }
        checkPropertyValue(microblock, path, expectedValue, valueSetIdentifier);
    }

    /**
     * Wraps the IOException as a failure naming the prefix and suffix.
     */
    public static File createTempFile(String prefix, String suffix) {
        try {
            File tempFile = File.createTempFile(prefix, suffix);
            return tempFile;
        }
        catch (IOException e) {
            throw new AssertionFailedError("Exception throw getting temp file! Prefix: " + prefix + " Suffix: " + suffix);
        }
    }

    /**
     * Takes the first free name in the system temp directory: if "work" exists it tries "work_2",
     * then "work_3" and so on. The result of mkdirs is not checked.
     */
    public static File createTempDirectory(String baseName) {
        String systemTemporaryDirectory = System.getProperty("java.io.tmpdir");
        File file = new File(systemTemporaryDirectory, baseName);
        int index = 2;
        while (file.exists()) {
            file = new File(systemTemporaryDirectory, baseName + "_" + index);
            index++;
        }
        file.mkdirs();
        return file;
    }
    /**
     * Deletes only the direct children and ignores failures; the directory itself is scheduled for
     * deletion at JVM exit, which File performs only if it is empty by then.
     */
    public static void deleteTempDirectory(File temporaryDirectory) {
        File[] files = temporaryDirectory.listFiles();
        if (files != null) {
            for (int index = 0; index < files.length; index++) {
                File file = files[index];
                file.delete();
            }
        }
        temporaryDirectory.deleteOnExit();
    }

    /**
     * Adds the value set through the editor, saves, then looks it up by name; a refused add or a
     * missing set afterwards fails.
     */
    public ValueSetIdentifier addValueSet(ControlProgram controlProgram, String valueSetName, String description, boolean isMetric) {
        ValueSetService valueSetService = getService(ValueSetService.class);
        ValueSetEditor valueSetEditor = valueSetService.createValueSetEditor(controlProgram.getValueSetLord(), controlProgram, getLanguageInfo());
        if (!valueSetEditor.addNewValueSet(new TestValueSetEditorInteraction(valueSetName, description, isMetric), getLanguageInfo())) {
            throw new AssertionFailedError("Failed to create value set '" + valueSetName + "'");
        }
        valueSetEditor.save();
        ValueSetIdentifier valueSetIdentifier = controlProgram.getValueSetLord().getValueSetIdentifier(valueSetName);
        if (valueSetIdentifier == null) {
            throw new AssertionFailedError("Failed to create value set '" + valueSetName + "'");
        }
        return valueSetIdentifier;
    }

    /**
     * Supplies a fixed name, description and metric flag. Once a duplicate-name or other error
     * message has been shown, getValueSetInfo answers false, so the same values are not offered
     * again.
     */
    private class TestValueSetEditorInteraction implements ValueSetEditor.ValueSetEditorInteraction {
        private String newName;
        private String newDescription;
        private boolean isMetric;
        private boolean nonUniqueErrorDisplayed;
        private boolean blankErrorDisplayed;

        public TestValueSetEditorInteraction(String newName, String newDescription, boolean isMetric) {
            this.newName = newName;
            this.newDescription = newDescription;
            this.isMetric = isMetric;
        }

        public boolean getValueSetInfo(ValueSetEditor.ValueSetInfo valueSetInfo, LanguageInfo languageInfo) {
            valueSetInfo.name = newName;
            valueSetInfo.description = newDescription;
            valueSetInfo.isMetric = isMetric;
            if (nonUniqueErrorDisplayed || blankErrorDisplayed) {
                return false;
            }
            return true;
        }

        public void displayNonUniqueErrorMessage() {
            nonUniqueErrorDisplayed = true;
        }

        public void reportErrorMessage(String errorMessage) {
            blankErrorDisplayed = true;
        }
    }

    /**
     * Marks one graphic property of a microblock as selected, sets its comment and saves. A null
     * heritage becomes an empty list. The path is used when given, the view-builder control only
     * when path is null, and finding no property fails.
     */
    public void createPropertyForGraphics(ControlProgram controlProgram, Microblock microblock, List<Multiblock> multiblockHeritage, Path path, String viewBuilderControl, String comment) {
        if (multiblockHeritage == null) {
            multiblockHeritage = new ArrayList<Multiblock>();
        }
        GraphicPropertyService service = getService(GraphicPropertyService.class);
        GraphicPropertiesForMicroblockEditor editor = service.createGraphicPropertyEditorForMicroblock(controlProgram, microblock, multiblockHeritage, getLanguageInfo());
        GraphicPropertiesForMicroblockEditor.EditableGraphicProperty property = null;
        if (path != null) {
            property = editor.getGraphicPropertyFromPath(path);
        }
        else if (viewBuilderControl != null) {
            property = editor.getGraphicPropertyFromViewBuilderControl(viewBuilderControl);
        }
        if (property == null) {
            throw new AssertionFailedError("Failed to locate graphic property for " + microblock.getReferenceName() + " (" + microblock.getDefinitionName() + ") (only path or viewBuilder should be non-null) path: " + path + " ViewBuilder control: " + viewBuilderControl);
        }
        property.setSelected(true);
        property.setComment(comment);
        editor.save();
    }

    /**
     * Null-safe equality: two nulls are equal, one null is not, and otherwise equals decides.
     */
    public static boolean areEqual(Object object1, Object object2) {
        if ((object1 == null) || (object2 == null)) {
            return (object2 == object1);
        }
        return object1.equals(object2);
    }

    /**
     * Like readSignedZipFile but with TestInputterInteraction, so a signature mismatch fails
     * during construction and isValid is not consulted.
     */
    public DataInputter getSignedZipStreamDataInputter(File file) {
        try {
            FileInputStream fileInputStream = new FileInputStream(file);
            BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
            ZipInputStream zipInputStream = new ZipInputStream(bufferedInputStream);
            DataInputter dataInputter = new SecureSignedZipStreamDataInputter(zipInputStream, new TestInputterInteraction());
            zipInputStream.close();
            bufferedInputStream.close();
            fileInputStream.close();
            return dataInputter;
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new AssertionFailedError("exception occured: " + e.getMessage());
        }
    }

    /**
     * Iterates over a copy of the program list. Each pass calls closeAll with an interaction whose
     * save prompt answers 70 and which supplies no save interaction.
     */
    public void closeAllControlPrograms() {
        CloseControlProgramService service = getService(CloseControlProgramService.class);
        Iterator<ControlProgram> iterator = foundation.getControlProgramLord().getCopyOfControlPrograms().iterator();
        while (iterator.hasNext()) {
            ControlProgram controlProgram = iterator.next();
            service.closeAll(new CloseControlProgramService.CloseAllInteraction() {
                public CloseControlProgramService.CloseInteraction getCloseInteraction() {
                    return new CloseControlProgramService.CloseInteraction() {
                        public int promptToSaveControlProgram(ControlProgram controlProgram, boolean moreControlProgramsExistToClose) {
                            return 70;
                        }

                        public void notifyFileSaved(ControlProgram controlProgram, FileAndFormat fileAndFormat) {
                        }

                        public String getLastEditedBy() {
                            return null;
                        }
                    };
                }

                public FileSerializationService.SerializeOutUnknownInteraction getSerializeOutInteraction(final ControlProgram controlProgram) {
                    return null;
                }
            }, this);
        }
    }

    /**
     * Closes one program with the same save-prompt answer and null as the third argument.
     */
    public void close(ControlProgram controlProgram) {
        CloseControlProgramService service = getService(CloseControlProgramService.class);
        service.close(controlProgram, new CloseControlProgramService.CloseInteraction() {
            public int promptToSaveControlProgram(ControlProgram controlProgram, boolean moreControlProgramsExistToClose) {
                return 70;
            }

            public void notifyFileSaved(ControlProgram controlProgram, FileAndFormat fileAndFormat) {
            }

            public String getLastEditedBy() {
                return null;
            }
        }, null, this);
    }

    /**
     * Removes files and subdirectories depth-first, then the directory itself; delete results are
     * ignored, and a missing directory returns at once.
     */
    public void deleteDirectory(File directory) {
        if (!directory.exists()) {
            return;
        }
        File[] files = directory.listFiles();
        if (files != null) {
            for (int index = 0; index < files.length; index++) {
                File file = files[index];
                if (file.isDirectory()) {
                    deleteDirectory(file);
                }
                else {
                    file.delete();
                }
            }
        }
        directory.delete();
    }

    /**
     * Null is skipped and a close failure only prints.
     */
    public void closeQuietly(InputStream inputStream) {
        if (inputStream == null) {
            return;
        }
        try {
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void closeQuietly(OutputStream outputStream) {
        if (outputStream == null) {
            return;
        }
        try {
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static boolean isIgnorableError(ErrorHolder errorHolder) {
        // A property read error is ignorable when all of its sub errors are custom choice warnings.
        if (errorHolder instanceof CouldNotReadPropertyError) {
            // An error with an empty sub-error list also counts as ignorable, since the loop then
            // finds nothing to reject.
            CouldNotReadPropertyError couldNotReadPropertyError = (CouldNotReadPropertyError)errorHolder;
            Iterator<CouldNotReadPropertyError.ErrorInformation> subErrorsIterator = couldNotReadPropertyError.getErrorInformation().iterator();
            while (subErrorsIterator.hasNext()) {
                CouldNotReadPropertyError.ErrorInformation errorInformation = subErrorsIterator.next();
                if (!(errorInformation instanceof MicroblockReaderWriter.CustomChoiceWarning)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * True only when the zip has none of the entries "info.xml", "source/info.xml" and
     * "logic-source"; a file that cannot be opened as a zip gives false.
     */
    public boolean isEikonCompiledEquipment(File eikonEquipmentFile) {
        boolean result = false;
        try {
            ZipFile zipFile = new ZipFile(eikonEquipmentFile);
            result = (zipFile.getEntry("info.xml") == null) && (zipFile.getEntry("source/info.xml") == null) && (zipFile.getEntry("logic-source") == null);
            zipFile.close();
        }
        catch (IOException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    private void validateMicroblockDefinitionsAreUnchanged() {
    }


    /**
     * Searches only the list's top level, not inside multiblocks, and returns the first match in
     * iteration order or null.
     */
    public Microblock getFirstMicroblockWithDefinition(String definitionName, LogicList logicList) {
        Iterator<Microblock> iterator = logicList.getMicroblocks().iterator();
        while (iterator.hasNext()) {
            Microblock microblock = iterator.next();
            if (microblock.getDefinitionName().equals(definitionName)) {
                return microblock;
            }
        }
        return null;
    }

    /**
     * Any MultiblockDefinition in the shared root librarian counts as a leftover custom definition
     * and fails construction.
     */
    private void validateRootLibrarianHasNoCustomMicroblocks() {
        Iterator<MicroblockDefinition> definitionIterator = getRootLibrarian().getAllMicroblocks().iterator();
        while (definitionIterator.hasNext()) {
            MicroblockDefinition microblockDefinition = definitionIterator.next();
            if (microblockDefinition instanceof MultiblockDefinition) {
                throw new AssertionFailedError("Erroneously found a custom microblock definition in the root librarian!");
            }
        }
    }

    /**
     * Calendar months are zero-based, so month 0 is the first month. Time-of-day fields keep the
     * current values from getInstance, and the result is true once now is after that instant.
     */
    public static boolean isPastDate(int day, int month, int year) {
        Calendar testCalendar = Calendar.getInstance();
        testCalendar.set(year, month, day);
        Date expireTime = testCalendar.getTime();

        Calendar calendar = Calendar.getInstance();
        Date currentTime = calendar.getTime();

        return currentTime.after(expireTime);
    }

    /**
     * Varargs form; the order of items is ignored.
     */
    public  static <T> void assertListContents(List<T> actualDefinitions, T... expectedDefinitionsArray) {
        assertListContents(actualDefinitions, Arrays.asList(expectedDefinitionsArray));
    }

    public  static <T> void assertListContents(List<T> actualDefinitions, List<T> expectedDefinitions) {
        assertListContents(actualDefinitions, expectedDefinitions, new BasicObjectComparator());
    }

    /**
     * This class's own two-argument equality interface; inside this class it hides
     * java.util.Comparator.
     */
    public interface Comparator<T> {

        boolean equals(T object1, T object2);
    }
    private static class BasicObjectComparator<T> implements Comparator<T> {
        public boolean equals(T object1, T object2) {
            return TestFoundationCreator.areEqual(object1, object2);
        }
    }

    /**
     * Checks that each expected item is found in actual, then that each actual item is found in
     * expected, then the sizes. Order is ignored, so [a, b] and [b, a] pass, while actual [a]
     * against expected [a, b] fails at the first check.
     */
    public static <T>void assertListContents(List<T> actualDefinitions, List<T> expectedDefinitions, Comparator<T> comparator) {
        // Ensure we have every expected item
        assertEachItemIsPresent("Failed to locate item:\n", expectedDefinitions, actualDefinitions, comparator);
        assertEachItemIsPresent("Unexpected item:\n", actualDefinitions, expectedDefinitions, comparator);
        if (actualDefinitions.size() != expectedDefinitions.size()) {
            throw new AssertionFailedError("Expected " + expectedDefinitions.size() + " items but found " + actualDefinitions.size() +"\nExpected:\n" + dumpList(expectedDefinitions) + "\nActual:\n" + dumpList(actualDefinitions));
        }
    }

    /**
     * Walks a copy of listA from the front; the first item with no match in listB fails with both
     * lists dumped.
     */
    private static <T> void assertEachItemIsPresent(String errorMessage, List<T> listA, List<T> listB, Comparator<T> comparator) {
        List<T> copyOfListA = new ArrayList<T>(listA);
        while (!copyOfListA.isEmpty()) {
            T itemA = copyOfListA.remove(0);
            if (!contains(itemA, listB, comparator)) {
                throw new AssertionFailedError(errorMessage + itemA + "\n\nExpected:\n" + dumpList(listA) + "\nActual:\n" + dumpList(listB));
            }
        }
    }

    /**
     * Calls the comparator with the list element first and the sought item second.
     */
    private static <T> boolean contains(T soughtObject, List<T> listOfObjects, Comparator<T> comparator) {
        Iterator<T> iterator = listOfObjects.iterator();
        while (iterator.hasNext()) {
            T object =  iterator.next();
            if (comparator.equals(object, soughtObject)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null gives "[null]", empty gives "[empty]", and otherwise each entry's toString goes on its
     * own line, with a marker line for null entries.
     */
    public static String dumpList(List list) {
        if (list == null) {
            return "[null]";
        }
        if (list.isEmpty()) {
            return "[empty]";
        }
        StringBuilder builder = new StringBuilder();
        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            Object object = iterator.next();
            if (object == null) {
                builder.append("**** [null object in list] ****\n");
            }
            else {
                builder.append(object.toString()).append('\n');
            }
        }
        return builder.toString();
    }

    /**
     * The order matters: the license is loaded, the shared librarian is dropped so the next
     * Foundation gets a new one, License and then Manager are reloaded, and only then is the
     * creator built. The loadLicense result is ignored.
     */
    public static TestFoundationCreator setUpWithAlternateLicensing(File licenseDirectory, Foundation.ApplicationContext applicationContext) throws Exception {
        TestProduct testProduct = new TestProduct();
        testProduct.loadLicense(licenseDirectory);
        // Must force reload of license, etc.
        rootLibrarian = null;
        License.forceReload();
        Manager.forceReload(License.getLicenseInstance());

        return new TestFoundationCreator(applicationContext);
    }

    /**
     * Starts with empty properties and the "properties" directory under the resources directory;
     * loadLicense then points it at another directory and runs initProduct, returning false on
     * IOException.
     */
    private static class TestProduct extends CJProduct {
        private TestProduct() {
            properties = EMPTY_PROPERTIES;
            securedPropertiesMap.put(Product.DEFAULT, EMPTY_PROPERTIES);
            setPropertiesDir(CJFileUtils.canonicalize(getResourcesDir(), "properties"));
        }

        public boolean loadLicense(File directory) {
            setPropertiesDir(directory);
            try {
                initProduct(Product.LOGICBUILDER, true);
                return true;
            }
            catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    public static void resetAlternateLicensing() {
        // Must force reinstantiation of root librarian
        rootLibrarian = null;
        // Reset the CJProduct...
        new TestProduct();
        // License is reloaded first because Manager is reloaded from the new license instance.
        License.forceReload();
        Manager.forceReload(License.getLicenseInstance());

        // Nulling the lord makes the next initialize build and load a new one.
        internationalizationLord = null;
    }

    /**
     * The same arguments the property helpers use, with no property validation.
     */
    public DisplayedFieldEditorInfo createDisplayedFieldEditorInfo(ControlProgram controlProgram) {
        return new DisplayedFieldEditorInfo(this, controlProgram, controlProgram, this, null);
    }

    /**
     * Depth-first search from the top block; on success the stack holds the multiblocks entered on
     * the way down, otherwise null. For a microblock inside M2 inside M1, the stack has stepped
     * into M1 and then M2.
     */
    public MultiblockHeritageStack determineMultiblockHeritageStack(Microblock soughtMicroblock, ControlProgram controlProgram) {
        MultiblockHeritageStack heritageStack = new MultiblockHeritageStack(controlProgram.getLogicBlock());
        if (determineMultiblockHeritageStack(soughtMicroblock, controlProgram.getLogicBlock().getLogicList(), heritageStack)) {
            return heritageStack;
        }
        return null;
    }

    /**
     * A multiblock is compared before it is entered, so seeking a multiblock stops at it without
     * adding it. Each entered multiblock is stepped out of when its subtree misses, keeping the
     * stack in step with the recursion.
     */
    private boolean determineMultiblockHeritageStack(Microblock soughtMicroblock, LogicList logicList, MultiblockHeritageStack heritageStack) {
        Iterator<Microblock> microblockIterator = logicList.getMicroblocks().iterator();
        while (microblockIterator.hasNext()) {
            Microblock microblock = microblockIterator.next();
            if (microblock == soughtMicroblock) {
                return true;
            }
            if (microblock.isMultiblock()) {
                Multiblock multiblock = (Multiblock) microblock;
                heritageStack.stepIntoMultiblock(multiblock);
                if (determineMultiblockHeritageStack(soughtMicroblock, multiblock.getLogicBlock().getLogicList(), heritageStack)) {
                    return true;
                }
                heritageStack.stepOutOfMultiblock();
            }
        }
        return false;
    }

    /**
     * Uses "test", the name compileToDataInputter gives an untitled program.
     */
    public Element getCompiledMicroblock(DataInputter compiledDataInputter, String microblockReferenceName) {
        return getCompiledMicroblock(compiledDataInputter, "test", microblockReferenceName);
    }

    public Element getCompiledMicroblock(DataInputter compiledDataInputter, String controlProgramName, String microblockReferenceName) {
        Document document = getCompiledDocument(compiledDataInputter, controlProgramName);
        Assert.assertNotNull("failed to get compiled document", document);
        return getCompiledMicroblock(document, microblockReferenceName);
    }

    /**
     * Parses the entry named with the control program name plus ".xml" using JDOM; a parse failure
     * prints and returns null, which the callers turn into an assertion.
     */
    public Document getCompiledDocument(DataInputter compiledDataInputter, String controlProgramName) {
        EntryInputStreamInfo entry = compiledDataInputter.getInputStream(controlProgramName +".xml");
        SAXBuilder builder = new SAXBuilder();
        try {
            return builder.build(entry.inputStream);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

     /**
      * Descends from the root to the DIR element whose reference-name is "blocks", then to the BLK
      * element with the given reference name.
      */
     public static Element getCompiledMicroblock(Document document, String microblockReferenceName) {
        Element blocksElement = JDomUtility.getChild(document.getRootElement(), "DIR", "reference-name", "blocks");
        return JDomUtility.getChild(blocksElement, "BLK", "reference-name", microblockReferenceName);
    }


    public String getCompiledValue(DataInputter compiledDataInputter, String microblockReferenceName, String GQL) {
        Element microblockElement = getCompiledMicroblock(compiledDataInputter, microblockReferenceName);
        Assert.assertNotNull("Failed to locate microblock '" + microblockReferenceName + "'", microblockElement);
        return getCompiledValue(microblockElement, GQL, true);
    }

    public String getCompiledValue(String microblockReferenceName, String GQL, Document document) {
        Element microblockElement = getCompiledMicroblock(document, microblockReferenceName);
        return getCompiledValue(microblockElement, GQL, true);
    }

    /**
     * Inside the microblock, the DIR named "defaults" must exist; the CHRSTR whose expression
     * equals the GQL supplies its value attribute. A missing property fails or returns null
     * depending on confirmPropertyFound.
     */
    public String getCompiledValue(Element microblockElement, String GQL, boolean confirmPropertyFound) {
        Element defaultsElement = JDomUtility.getChild(microblockElement, "DIR", "reference-name", "defaults");
        Assert.assertNotNull("Failed to locate 'defaults' ", defaultsElement);
        Element propertyElement = JDomUtility.getChild(defaultsElement, "CHRSTR", "expression", GQL);
        if (propertyElement == null) {
            if (confirmPropertyFound) {
                throw new AssertionFailedError("Failed to locate property '" + GQL + "'");
            }
            return null;
        }
        return propertyElement.getAttributeValue("value");
    }

    /**
     * Shuts the foundation down, answering every save prompt with 70 and supplying no save
     * interaction, then drops the reference, so helpers that use the foundation afterwards throw
     * NullPointerException. The static root librarian is kept and handed to the next creator.
     */
    public void performCleanup() {
        CloseControlProgramService.CloseInteraction closeInteraction =  new CloseControlProgramService.CloseInteraction() {
            public int promptToSaveControlProgram(ControlProgram controlProgram, boolean moreControlProgramsExistToClose) {
                return 70;
            }

            public void notifyFileSaved(ControlProgram controlProgram, FileAndFormat fileAndFormat) {
            }

            public String getLastEditedBy() {
                return null;
            }
        };
        foundation.shutdown(new CloseControlProgramService.CloseAllInteraction() {
            public CloseControlProgramService.CloseInteraction getCloseInteraction() {
                return closeInteraction;
            }

            public FileSerializationService.SerializeOutUnknownInteraction getSerializeOutInteraction(ControlProgram controlProgram) {
                return null;
            }
        }, this);
        foundation = null;
    }

    /**
     * Lets a test accept chosen serialization errors through the interactions that take one.
     */
    public interface ErrorHandler {
        boolean handleError(ErrorHolder errorHolder);   // Return true if the error is ignorable. False to report an exception.
    }
}
