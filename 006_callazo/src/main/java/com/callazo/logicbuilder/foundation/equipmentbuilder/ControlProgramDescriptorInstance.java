package com.callazo.logicbuilder.foundation.equipmentbuilder;

import com.callazo.green.common.foundation.EquipmentIconUtility;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.permissions.Marker;
import com.callazo.green.common.foundation.serialize.FormatVersion;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.GlyphLordPlus;
import com.callazo.logicbuilder.foundation.LogicListInstance;
import com.callazo.logicbuilder.foundation.RectangularDirtyRegion;
import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.figures.TextFigure;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownPropertyConstants;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.MicroblockInstance;
import com.callazo.logicbuilder.foundation.serialize.nativecompiledformat.NativeCompiledSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.SerializationContext;
import com.callazo.logicbuilder.foundation.serialize.symbolformat.SymbolSerializer;
import com.callazo.logicbuilder.foundation.services.AddService;
import com.callazo.logicbuilder.foundation.services.AppendService;
import com.callazo.logicbuilder.foundation.services.BufferSerializationService;
import com.callazo.logicbuilder.foundation.services.FileSerializationService;
import com.callazo.logicbuilder.foundation.services.LockedControlProgramService;
import com.callazo.logicbuilder.foundation.services.ValueSetService;
import com.callazo.logicbuilder.foundation.validation.ValidationService;
import com.callazo.logicbuilder.foundation.validation.rules.ZNValidator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.salamander.common.StringUtility;
import com.callazo.salamander.common.renderer.ControlProgramDescriptor;
import com.callazo.salamander.common.renderer.LogicResourceType;
import com.callazo.salamander.common.renderer.MicroblockDescriptor;
import com.callazo.salamander.common.renderer.RenderError;
import com.callazo.salamander.common.renderer.ValueSet;
import com.callazo.salamander.foundation.project.Point;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A control program as the renderer's host builds, checks and saves it: new, or read from a file.
 * Symbols appended are read in the symbol format and placed below what the page holds, at the
 * left margin.
 */
public class ControlProgramDescriptorInstance implements ControlProgramDescriptor {
    /** Resources of this folder are the equipment builder's own; the others are sequences of operations. */
    private static final String EQUIPMENT_BUILDER_FOLDER = "equipmentbuilder/";
    /** The name of the text figure definition and the glyph set text is drawn with by default. */
    private static final String TEXT_FIGURE_DEFINITION = "text-figure";
    private static final String TEXT_GLYPH_SET = "wafer";

    private final Foundation foundation;
    private final LanguageInfo languageInfo;
    private final InternationalizationLord internationalizationLord;
    private final SerializationContext serializationContext;
    private final ControlProgram controlProgram;
    private int horizontalMargin;
    private int verticalMargin;
    private final List<RenderError> propertyErrors = new ArrayList<RenderError>();

    /** A new, empty program created by the user named. */
    public ControlProgramDescriptorInstance(Foundation foundation, LanguageInfo languageInfo, String createdBy, InternationalizationLord internationalizationLord,
                                            SerializationContext serializationContext) {
        this(foundation, languageInfo, internationalizationLord, new ControlProgram(foundation.getControlProgramLord(), internationalizationLord, languageInfo),
                serializationContext);
        controlProgram.setEquipmentClassification(foundation.getApplicationContext().getDefaultEquipmentClassification());
        controlProgram.setCreatedBy(createdBy);
        controlProgram.setLastEditedBy(createdBy);
    }

    /** A new, empty program of the name. */
    public ControlProgramDescriptorInstance(Foundation foundation, LanguageInfo languageInfo, String createdBy, InternationalizationLord internationalizationLord,
                                            String controlProgramName, SerializationContext serializationContext) {
        this(foundation, languageInfo, createdBy, internationalizationLord, serializationContext);
        controlProgram.setTitle(controlProgramName);
    }

    /** A program already read. */
    public ControlProgramDescriptorInstance(Foundation foundation, LanguageInfo languageInfo, InternationalizationLord internationalizationLord,
                                            ControlProgram controlProgram, SerializationContext serializationContext) {
        this.foundation = foundation;
        this.languageInfo = languageInfo;
        this.internationalizationLord = internationalizationLord;
        this.controlProgram = controlProgram;
        this.serializationContext = serializationContext;
    }

    public ControlProgram getControlProgram() {
        return controlProgram;
    }

    private <T> T service(Class<T> serviceClass) {
        return foundation.getServiceDirector().getService(serviceClass);
    }

    public void setName(String name) {
        controlProgram.setTitle(name);
    }

    public void setMargins(int horizontalMargin, int verticalMargin) {
        this.horizontalMargin = horizontalMargin;
        this.verticalMargin = verticalMargin;
    }

    /**
     * Adds a block of the library's definition below the page's items (index pixels apart; at the
     * margins on an empty page), named uniquely by its definition's prefix.
     */
    public MicroblockDescriptor appendMicroblock(String definitionName, int index) {
        Definition definition = controlProgram.getLibrarian().getDefinition(definitionName);
        if (!(definition instanceof MicroblockDefinition))
            throw new IllegalArgumentException("The library has no microblock " + definitionName);
        Microblock microblock = ((MicroblockDefinition) definition).createMicroblock(controlProgram.getValueSetLord().getDefaultValueSetIdentifier());
        LogicList page = controlProgram.getLogicBlock().getLogicList();
        ((MicroblockInstance) microblock).setLocation(new java.awt.Point(horizontalMargin,
                page.isEmpty() ? verticalMargin : contentBounds(page).y + contentBounds(page).height + index));
        service(AppendService.class).append(controlProgram, new LogicListInstance(microblock));
        return new MicroblockDescriptorInstance(microblock, controlProgram);
    }

    /**
     * Adds a line of text (on a transparent background) below the page's items, index pixels
     * apart, or at the margins on an empty page; the text is already in the locale's language.
     */
    public void appendText(String text, int fontSize, Color color, int index, Locale locale) {
        LogicList page = controlProgram.getLogicBlock().getLogicList();
        int y = page.isEmpty() ? verticalMargin : contentBounds(page).y + contentBounds(page).height + index;
        TextFigure figure = new TextFigure(foundation.getRootLibrarian().getDefinition(TEXT_FIGURE_DEFINITION), new java.awt.Point(horizontalMargin, y));
        figure.setText(text);
        figure.setForeground(color);
        figure.setGlyphSet(GlyphLordPlus.getInstance().getGlyphSet(TEXT_GLYPH_SET, java.awt.Font.PLAIN, fontSize));
        if (figure.getDefinition() == null)
            figure.setReferenceName(uniqueTextName(page.getFigures()));
        service(AddService.class).addFigure(null, page, figure, controlProgram, controlProgram.getLogicBlock(), controlProgram.getResourceDirector(),
                controlProgram.getGraphicInfo());
    }

    /**
     * Reads the symbol and places its items below the page's (index pixels apart; the first at the
     * margins), with their values in the value sets of the same names.
     */
    public void appendSymbol(InputStream inputStream, int index) {
        ControlProgram symbol;
        ErrorList errors = new ErrorList();
        try {
            symbol = service(BufferSerializationService.class).getSerializerForClass(SymbolSerializer.class).serializeInFromBuffer(
                    StringUtility.getBytesFromInputStream(inputStream), "symbol", false, new EquipmentBuilderSerializeInBufferInteraction(languageInfo, errors),
                    internationalizationLord, serializationContext);
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException("The symbol could not be read", e);
        }
        if (symbol == null)
            throw new IllegalArgumentException(errors.isEmpty() ? "Not a logic symbol" : errors.get(0).getMessage(languageInfo));
        LogicList items = symbol.getLogicBlock().getLogicList();
        if (items.isEmpty())
            return;
        LogicList page = controlProgram.getLogicBlock().getLogicList();
        Rectangle symbolBounds = contentBounds(items);
        int dx = Math.max(0, horizontalMargin - symbolBounds.x);
        int dy = page.isEmpty() ? Math.max(0, verticalMargin - symbolBounds.y) : contentBounds(page).y + contentBounds(page).height + index - symbolBounds.y;
        boolean onlyText = true;
        for (Figure figure : items.getFigures()) {
            onlyText &= figure instanceof TextFigure;
        }
        if ((dx != 0 || dy != 0) && (!items.getLabels().isEmpty() || !onlyText))
            throw new UnsupportedOperationException("Labels and figures other than text of a symbol can't be moved in this build");
        copyValues(symbol, items);
        List<Figure> names = new ArrayList<Figure>(page.getFigures());
        for (Figure figure : items.getFigures()) {
            if (figure instanceof TextFigure) {
                java.awt.Point location = ((TextFigure) figure).getLocation();
                location.translate(dx, dy);
                ((TextFigure) figure).setLocation(location);
            }
            if (AddService.isReferenceNameInList(figure.getReferenceName(), names))
                figure.setReferenceName(uniqueTextName(names));
            names.add(figure);
        }
        for (Microblock microblock : items.getMicroblocks()) {
            java.awt.Point location = ((MicroblockInstance) microblock).getLocation();
            location.translate(dx, dy);
            ((MicroblockInstance) microblock).setLocation(location);
        }
        for (Wire wire : items.getWires()) {
            for (java.awt.Point joint : wire.getJoints()) {
                joint.translate(dx, dy);
            }
        }
        service(AppendService.class).append(controlProgram, items);
    }

    /** A name (of the prefix the text figure definition gives its figures) that none of the peers has. */
    private static String uniqueTextName(List<? extends Figure> peers) {
        int number = peers.size() + 1;
        while (AddService.isReferenceNameInList(String.format("text%03d", number), peers))
            number++;
        return String.format("text%03d", number);
    }

    /** The smallest rectangle around the items of the list (as the preview is cut). */
    private static Rectangle contentBounds(LogicList logicList) {
        LogicListInstance copy = new LogicListInstance();
        logicList.copyTo(copy);
        return copy.calculateSmallestRectangle(false);
    }

    /** Gives the program's value sets (made when missing) the values the symbol's blocks have in those of the same names. */
    private void copyValues(ControlProgram symbol, LogicList items) {
        for (ValueSetIdentifier symbolValueSet : symbol.getValueSetLord().getValueSetIdentifiers()) {
            ValueSetIdentifier target = symbolValueSet.isDefault() ? controlProgram.getValueSetLord().getDefaultValueSetIdentifier()
                    : (ValueSetIdentifier) getValueSet(symbolValueSet.getName());
            if (target == null)
                target = controlProgram.getValueSetLord().createValueSet(symbolValueSet.getName(), false, controlProgram, symbolValueSet.getLocale(),
                        symbolValueSet.isMetric());
            for (Microblock microblock : items.getMicroblocksAsFlatList()) {
                Map<Path, String> values = new HashMap<Path, String>();
                ((MicroblockInstance) microblock).visitOverrides(symbolValueSet, (valueSet, path, value) -> values.put(path, value));
                for (Map.Entry<Path, String> value : values.entrySet()) {
                    microblock.setNonUserEditablePropertyValue(value.getKey(), value.getValue(), target);
                }
            }
        }
    }

    /**
     * Appends the point's symbol (a template of its type) like any symbol and gives its blocks the
     * point's settings: its display name, trend and alarm, and network visibility when it shows on
     * the graphic; a setting a block has no property for is left alone.
     */
    public void appendPoint(InputStream inputStream, int index, Point defaultPointForPage) throws Exception {
        List<Microblock> before = new ArrayList<Microblock>(controlProgram.getLogicBlock().getLogicList().getMicroblocks());
        appendSymbol(inputStream, index);
        for (Microblock microblock : controlProgram.getLogicBlock().getLogicList().getMicroblocks()) {
            if (before.contains(microblock))
                continue;
            MicroblockDescriptorInstance point = new MicroblockDescriptorInstance(microblock, controlProgram);
            if (microblock.getWellKnownPropertyXPath(WellKnownPropertyConstants.DISPLAY_NAME) != null)
                point.setDisplayName(defaultPointForPage.getDisplayName());
            setIfPresent(point, EnableTrendHistorian.LOG_ENABLE, defaultPointForPage.isTrend());
            setIfPresent(point, "alarm_enabled", defaultPointForPage.isAlarm());
            setIfPresent(point, "network_visible", defaultPointForPage.isShowOnGraphic());
        }
    }

    private static void setIfPresent(MicroblockDescriptorInstance microblock, String propertyName, boolean value) throws Exception {
        if (microblock.getProperty(propertyName) != null)
            microblock.setProperty(propertyName, String.valueOf(value));
    }

    public MicroblockDescriptor getMicroblock(String referenceName) {
        for (Microblock microblock : controlProgram.getLogicBlock().getLogicList().getMicroblocksAsFlatList()) {
            if (referenceName.equalsIgnoreCase(microblock.getReferenceName()))
                return new MicroblockDescriptorInstance(microblock, controlProgram);
        }
        return null;
    }

    public List<MicroblockDescriptor> getMicroblocks() {
        return getMicroblocksByDefinition(null);
    }

    /** The blocks of the definition (all when null), in page order. */
    public List<MicroblockDescriptor> getMicroblocksByDefinition(String definitionName) {
        List<MicroblockDescriptor> descriptors = new ArrayList<MicroblockDescriptor>();
        for (Microblock microblock : controlProgram.getLogicBlock().getLogicList().getMicroblocksAsFlatList()) {
            if (definitionName == null || definitionName.equals(microblock.getDefinitionName()))
                descriptors.add(new MicroblockDescriptorInstance(microblock, controlProgram));
        }
        return descriptors;
    }

    /** The program model of this build holds no conditional items, so there is nothing to evaluate. */
    public void evaluateConditionalLogic() {
    }

    /**
     * Saves the program as an equipment file (source, compiled program and, when asked, the
     * preview image); a failed save throws with the first error's message.
     */
    public void compile(File targetFile, boolean isGeneric, String alternateIcon, boolean includePreviewImage, boolean saveAsPreFiveZeroVersion) {
        controlProgram.setGeneric(isGeneric);
        EquipmentIconUtility.EquipmentIcon icon = EquipmentIconUtility.getEquipmentIcon(alternateIcon);
        if (icon != null)
            controlProgram.setAlternateEquipmentIcon(icon);
        if (saveAsPreFiveZeroVersion)
            controlProgram.setFormatVersion(FormatVersion.WithoutPermissions);
        SerializeOutNativeFileInteraction interaction = new SerializeOutNativeFileInteraction(controlProgram, languageInfo);
        interaction.setIncludePreviewImage(includePreviewImage);
        NativeCompiledSerializer serializer = service(FileSerializationService.class).getSerializerForClass(NativeCompiledSerializer.class);
        if (!serializer.serializeOutToSpecificFile(serializer.ensureFileHasCorrectExtensionAndCase(targetFile), controlProgram, interaction,
                internationalizationLord, controlProgram.getLastEditedBy()))
            throw new IllegalStateException(interaction.getErrorList().isEmpty() ? "Could not save " + targetFile
                    : interaction.getErrorList().get(0).getMessage(languageInfo));
    }

    /**
     * The renderer's programs are kept by no program lord and hold no file open, so closing
     * releases nothing; a host's logic service still saves a closed program.
     */
    public void close() {
    }

    /** The fatal mistakes of the ZN rules. */
    public List<RenderError> validateForZN() {
        ErrorList mistakes = new ErrorList();
        new ZNValidator(controlProgram.getLibrarian()).validate(() -> false, controlProgram, EquipmentClassification.EQUIPMENT_CLASSIFICATION_ZN, mistakes);
        return fatal(mistakes);
    }

    /** The fatal mistakes of the foundation's rules, for the program's classification. */
    public List<RenderError> validate() {
        ErrorList mistakes = new ErrorList();
        service(ValidationService.class).validateImmediately(controlProgram, mistakes);
        return fatal(mistakes);
    }

    private static List<RenderError> fatal(ErrorList mistakes) {
        List<RenderError> errors = new ArrayList<RenderError>();
        for (ErrorHolder mistake : mistakes) {
            if (mistake.getErrorLevel() == ErrorLevel.FATAL)
                errors.add(mistake);
        }
        return errors;
    }

    /** Equipment of no classification (null) keeps the program's, the host's default for a new one. */
    public void setEquipmentClassification(EquipmentClassification equipmentClassification) {
        if (equipmentClassification != null)
            controlProgram.setEquipmentClassification(equipmentClassification);
    }

    public void addPropertyError(RenderError renderError) {
        propertyErrors.add(renderError);
    }

    public List<RenderError> getPropertyErrors() {
        return propertyErrors;
    }

    /** The reference names more than one block has (ignoring case), each once. */
    public List<String> getDuplicateReferenceNames() {
        List<String> seen = new ArrayList<String>();
        List<String> duplicates = new ArrayList<String>();
        for (Microblock microblock : controlProgram.getLogicBlock().getLogicList().getMicroblocksAsFlatList()) {
            String name = microblock.getReferenceName().toLowerCase(Locale.ENGLISH);
            if (seen.contains(name) && seen.indexOf(name) == seen.lastIndexOf(name))
                duplicates.add(microblock.getReferenceName());
            seen.add(name);
        }
        return duplicates;
    }

    public ValueSet createValueSet(String valueSetName, Locale locale, boolean metric) {
        return controlProgram.getValueSetLord().createValueSet(valueSetName, false, controlProgram, locale, metric);
    }

    public ValueSet getValueSet(String name) {
        for (ValueSetIdentifier valueSet : controlProgram.getValueSetLord().getValueSetIdentifiers()) {
            if (valueSet.getName().equals(name))
                return valueSet;
        }
        return null;
    }

    public ValueSet getDefaultValueSet() {
        return controlProgram.getValueSetLord().getDefaultValueSetIdentifier();
    }

    public List<ValueSet> getValueSets() {
        return new ArrayList<ValueSet>(controlProgram.getValueSetLord().getValueSetIdentifiers());
    }

    /** The ZN signature proves the switch was made by an allowed tool, with the maker's key, which the tree doesn't hold. */
    public void signForZN() {
        throw new UnsupportedOperationException("Signing for ZN needs the maker's key");
    }

    public void lockFromUser() {
        service(LockedControlProgramService.class).changeLockState(controlProgram, true);
    }

    /** Keeps the resource under its name, which is its reference from then on. */
    public String addResource(byte[] resource, String resourceName, String fileExtension, boolean bypassChecksums, LogicResourceType resourceType) {
        controlProgram.getResourceDirector().addResource(resourceName, resource);
        controlProgram.setModified(true, 0);
        return resourceName;
    }

    public byte[] getResource(String referenceName) {
        return controlProgram.getResourceDirector().getResource(referenceName);
    }

    public List<String> getResources(LogicResourceType logicResourceType) {
        List<String> names = new ArrayList<String>();
        for (String name : controlProgram.getResourceDirector().getResourceNames()) {
            if (name.startsWith(EQUIPMENT_BUILDER_FOLDER) == (logicResourceType == LogicResourceType.EquipmentBuilderInternal))
                names.add(name);
        }
        return names;
    }

    public String getCreatedBy() {
        return controlProgram.getCreatedBy();
    }

    public void overrideCreatedBy(String createdBy) {
        controlProgram.setCreatedBy(createdBy);
    }

    public String getLastEditedBy() {
        return controlProgram.getLastEditedBy();
    }

    public void setLastEditedBy(String lastEditedBy) {
        controlProgram.setLastEditedBy(lastEditedBy);
    }

    /** The page drawn on black, and where its top left corner lies on the page. */
    public PreviewInfo generatePreviewInfo() {
        LogicListInstance logicList = new LogicListInstance();
        controlProgram.getLogicBlock().getLogicList().copyTo(logicList);
        Rectangle rectangle = logicList.calculateSmallestRectangle(false);
        if (rectangle == null)
            rectangle = new Rectangle(0, 0, 50, 50);
        BufferedImage image = new BufferedImage(rectangle.width, rectangle.height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = (Graphics2D) image.getGraphics();
        graphics.setColor(Color.black);
        graphics.fill(new Rectangle(0, 0, rectangle.width, rectangle.height));
        graphics.translate(-rectangle.x, -rectangle.y);
        logicList.paint(graphics, 1.0f, new RectangularDirtyRegion(rectangle), controlProgram.getValueSetLord().getDefaultValueSetIdentifier());
        graphics.dispose();
        return new PreviewInfo(new java.awt.Point(rectangle.x, rectangle.y), image);
    }

    public void setMetric(boolean metric) {
        service(ValueSetService.class).setMetricForDefaultValueSet(controlProgram, metric, languageInfo);
    }

    public void setUseUnitaryNaming(boolean useUnitary) {
        controlProgram.setUseUnitaryNaming(useUnitary);
    }

    public boolean suppressLogicPage() {
        return controlProgram.suppressLogicPage();
    }

    public void suppressLogicPage(boolean suppress) {
        controlProgram.suppressLogicPage(suppress);
    }

    public Marker getMarker() {
        return controlProgram.getMarker();
    }

    /**
     * Saves the program as a symbol; a read-only symbol is locked from the user, and with
     * validation a program with fatal mistakes is not saved.
     */
    public void saveAsSymbol(File targetFile, boolean isReadOnly, boolean doValidate) {
        if (doValidate && !validate().isEmpty())
            throw new IllegalStateException(((ErrorHolder) validate().get(0)).getMessage(languageInfo));
        if (isReadOnly)
            lockFromUser();
        SerializeOutNativeFileInteraction interaction = new SerializeOutNativeFileInteraction(controlProgram, languageInfo);
        SymbolSerializer serializer = service(FileSerializationService.class).getSerializerForClass(SymbolSerializer.class);
        if (!serializer.serializeOutToSpecificFile(targetFile, controlProgram, interaction, internationalizationLord, controlProgram.getLastEditedBy()))
            throw new IllegalStateException(interaction.getErrorList().isEmpty() ? "Could not save " + targetFile
                    : interaction.getErrorList().get(0).getMessage(languageInfo));
    }

    /** LON mappings are not in this build's program model. */
    public void injectLonMappings(InputStream injectedLonMappings) {
        throw new UnsupportedOperationException("LON mappings are not in this build");
    }
}
