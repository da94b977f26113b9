package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.glyph.GlyphLord;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;
import com.callazo.logicbuilder.foundation.interfaces.ImmutableProperty;
import com.callazo.logicbuilder.foundation.microblock.compiler.XData;
import com.callazo.logicbuilder.foundation.pmt.definition.BACnetObject;
import com.callazo.logicbuilder.foundation.properties.GQLProperty;
import com.callazo.logicbuilder.foundation.properties.PathWithDisplayName;
import com.callazo.logicbuilder.foundation.properties.editorder.EditOrderField;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.shape.LayoutDefinition;
import com.callazo.logicbuilder.foundation.shape.ShapeInformation;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.interfaces.Definitionable;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.PropertyInfo;
import com.callazo.logicbuilder.foundation.choice.Choices;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldRule;
import com.callazo.logicbuilder.foundation.validation.displayedfields.IntegerRule;
import com.callazo.logicbuilder.foundation.validation.displayedfields.RealRule;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.microblock.compiler.CompiledDefinition;
import com.callazo.logicbuilder.foundation.properties.ComparableProperties;
import com.callazo.logicbuilder.foundation.properties.OverriddenPropertyInfo;
import com.callazo.logicbuilder.foundation.properties.WellKnownProperties;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownProperty;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledProperty;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.DefinitionableEditor;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.RnetMenuOrderContainer;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.services.AddMicroblockEditor;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.GraphicPropertyService;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import org.jdom.Element;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A microblock definition read from a library: its names, where it may be used, and the default
 * properties its microblocks start with (a property tree of elements such as
 * {@code <DIR reference-name="logic-builder"><BOOL reference-name="secure" value="false"/></DIR>}).
 */
public class MicroblockDefinitionInstance implements MicroblockDefinition {
    /** The width of the box a microblock is drawn as. */
    static final int WIDTH = 64;

    /** The distance between the receptacles down each side of the box. */
    static final int PITCH = 16;

    /** One node of a property path: {@code TAG[@reference-name='name']}, or a bare TAG. */
    private static final Pattern PATH_STEP = Pattern.compile("([^\\[/]+)(?:\\[@reference-name='([^']*)'\\])?");

    protected String definitionName;
    private final String displayNameKey;
    private final String menuImageResourceKey;
    private final String referenceNamePrefix;
    private final String defaultReferenceName;
    private final MicroblockDefinitionFlags flags;
    private final RestrictionLevel restrictionLevel;
    private final List<EquipmentClassification> allowedEquipmentClassifications;
    private final List<EquipmentClassification> disallowedEquipmentClassifications;
    private final ComparableProperties comparableProperties;
    private final Element defaultProperties;
    private final List<ReceptacleDefinition> receptacleDefinitions;
    private final WellKnownProperties wellKnownProperties;
    private final LayoutDefinition shapeLayout;
    private final CompiledDefinition compiledDefinition;
    private final List<CompiledProperty> compiledProperties;
    private List<EditorDefinitionPiece> editorDefinitionPieces = Collections.emptyList();

    /**
     * @param defaultProperties the root of the default property tree (kept as a copy), or null for
     *                          a definition without properties
     * @param overrides         default values replaced for the channel the definition is read for;
     *                          an override of a property the definition lacks is reported and
     *                          skipped
     */
    public MicroblockDefinitionInstance(String definitionName, String displayNameKey, String menuImageResourceKey,
                                        String referenceNamePrefix, String defaultReferenceName, MicroblockDefinitionFlags flags, RestrictionLevel restrictionLevel,
                                        List<EquipmentClassification> allowedEquipmentClassifications,
                                        List<EquipmentClassification> disallowedEquipmentClassifications,
                                        Element defaultProperties, List<OverriddenPropertyInfo> overrides,
                                        List<ReceptacleDefinition> receptacleDefinitions, Map<String, Path> wellKnownProperties) {
        this(definitionName, displayNameKey, menuImageResourceKey, referenceNamePrefix, defaultReferenceName, flags, restrictionLevel,
                allowedEquipmentClassifications, disallowedEquipmentClassifications, defaultProperties, overrides, receptacleDefinitions,
                new WellKnownProperties(wellKnownProperties), null, new ComparableProperties(), new CompiledDefinition(), new ArrayList<CompiledProperty>());
    }

    /**
     * A definition made whole by the definition reader of the microblock builder (see
     * createMicroblockDefinition). What this builder has no use for (property page pieces, x-data,
     * visible, metric and path-translated properties, compiled bounds, versions, edit order, point
     * mapping table and protocol mapping entries) is not kept.
     *
     * @param category               the palette category it is filed under ("OCL"); the rules read
     *                               the category of the flags
     * @param shapeLayout            the layout its microblocks are drawn in, or null for the plain
     *                               box
     * @param receptacleDefinitions  its receptacles, or null when its layout makes them
     * @param overrides              default values replaced for the channel, or null for none
     */
    public MicroblockDefinitionInstance(String definitionName, String displayNameKey, String category, ImmutableProperty defaultProperties,
                                        List<EditorDefinitionPiece> propertySelectors, LayoutDefinition shapeLayout, String menuImageResourceKey,
                                        WellKnownProperties wellKnownProperties, ComparableProperties comparableProperties,
                                        List<ReceptacleDefinition> receptacleDefinitions, XData xdata, CompiledDefinition compiledDefinition,
                                        List visiblePropertyNamesList, MicroblockDefinitionFlags flags, List<CompiledProperty> compiledPropertyList,
                                        List<MetricProperty> metricPropertyList, Rectangle compiledBoundsOffsets, DefinitionVersionInfo definitionVersionInfo,
                                        boolean hasEikonEquivalent, List<GQLProperty> pathTranslations, List<EditOrderField> editOrderFields,
                                        List<PropertyAssociation> pmtEditorProperties, List<Path> duplicatedEditorProperties, String defaultReferenceName,
                                        RestrictionLevel restrictionLevel, List<BACnetObject> protocolMappableProperties,
                                        List<OverriddenPropertyInfo> overrides, List<EquipmentClassification> allowedEquipmentClassifications,
                                        List<EquipmentClassification> disallowedEquipmentClassifications) {
        this(definitionName, displayNameKey, menuImageResourceKey, definitionName.replace("m$", ""), defaultReferenceName, flags, restrictionLevel,
                allowedEquipmentClassifications, disallowedEquipmentClassifications,
                defaultProperties instanceof Property ? ((Property) defaultProperties).getElement() : null,
                overrides == null ? Collections.<OverriddenPropertyInfo>emptyList() : overrides,
                receptacleDefinitions == null ? Collections.<ReceptacleDefinition>emptyList() : receptacleDefinitions,
                wellKnownProperties == null ? new WellKnownProperties(Collections.<String, Path>emptyMap()) : wellKnownProperties, shapeLayout,
                comparableProperties == null ? new ComparableProperties() : comparableProperties,
                compiledDefinition == null ? new CompiledDefinition() : compiledDefinition,
                compiledPropertyList == null ? new ArrayList<CompiledProperty>() : new ArrayList<CompiledProperty>(compiledPropertyList));
    }

    private MicroblockDefinitionInstance(String definitionName, String displayNameKey, String menuImageResourceKey,
                                         String referenceNamePrefix, String defaultReferenceName, MicroblockDefinitionFlags flags, RestrictionLevel restrictionLevel,
                                         List<EquipmentClassification> allowedEquipmentClassifications,
                                         List<EquipmentClassification> disallowedEquipmentClassifications,
                                         Element defaultProperties, List<OverriddenPropertyInfo> overrides,
                                         List<ReceptacleDefinition> receptacleDefinitions, WellKnownProperties wellKnownProperties,
                                         LayoutDefinition shapeLayout, ComparableProperties comparableProperties,
                                         CompiledDefinition compiledDefinition, List<CompiledProperty> compiledProperties) {
        this.definitionName = definitionName;
        this.displayNameKey = displayNameKey;
        this.menuImageResourceKey = menuImageResourceKey;
        this.referenceNamePrefix = referenceNamePrefix;
        this.defaultReferenceName = defaultReferenceName;
        this.flags = flags;
        this.restrictionLevel = restrictionLevel;
        this.allowedEquipmentClassifications = new ArrayList<EquipmentClassification>(allowedEquipmentClassifications);
        this.disallowedEquipmentClassifications = new ArrayList<EquipmentClassification>(disallowedEquipmentClassifications);
        this.defaultProperties = defaultProperties == null ? new Element("properties") : (Element) defaultProperties.clone();
        this.receptacleDefinitions = new ArrayList<ReceptacleDefinition>(receptacleDefinitions);
        this.wellKnownProperties = wellKnownProperties;
        this.shapeLayout = shapeLayout;
        this.comparableProperties = comparableProperties;
        this.compiledDefinition = compiledDefinition;
        this.compiledProperties = compiledProperties;
        for (OverriddenPropertyInfo override : overrides) {
            Element property = findProperty(override.getPath());
            if (property == null) {
                System.out.println("Can't find property " + override.getPath() + " of " + definitionName + " to override");
            } else {
                property.setAttribute(override.getPath().getAttribute(), override.getValue());
            }
        }
    }

    /**
     * @return a definition of this kind made whole by the microblock builder's definition reader
     *         (an OCL definition makes an OCL definition)
     */
    public MicroblockDefinition createMicroblockDefinition(String name, String displayName, Property defaultProperties,
                                                           List<EditorDefinitionPiece> propertySheetDefinitionPieces, LayoutDefinition shapeLayout,
                                                           String menuImageResourceKey, WellKnownProperties wellKnownProperties, XData xdata,
                                                           CompiledDefinition compiledDefinition, List<VisibleProperty> visiblePropertyNames,
                                                           MicroblockDefinitionFlags flags, List<CompiledProperty> compiledProperties,
                                                           List<MetricProperty> metricProperties, Rectangle compiledBounds,
                                                           DefinitionVersionInfo definitionVersionInfo, boolean hasEikonEquivalent,
                                                           List<GQLProperty> pathTranslations, List<EditOrderField> editOrderFields,
                                                           List<PropertyAssociation> pmtEditorProperties, List<Path> duplicatedEditorProperties,
                                                           String defaultReferenceName, RestrictionLevel restrictionLevel,
                                                           List<BACnetObject> protocolMappableProperties, ComparableProperties comparableProperties,
                                                           List<EquipmentClassification> allowedEquipmentClassifications,
                                                           List<EquipmentClassification> disallowedEquipmentClassifications) {
        return new MicroblockDefinitionInstance(name, displayName, null, defaultProperties, propertySheetDefinitionPieces, shapeLayout, menuImageResourceKey,
                wellKnownProperties, comparableProperties, receptacleDefinitions, xdata, compiledDefinition, visiblePropertyNames, flags, compiledProperties,
                metricProperties, compiledBounds, definitionVersionInfo, hasEikonEquivalent, pathTranslations, editOrderFields, pmtEditorProperties,
                duplicatedEditorProperties, defaultReferenceName, restrictionLevel, protocolMappableProperties, null, allowedEquipmentClassifications,
                disallowedEquipmentClassifications);
    }

    /**
     * Draws the microblock: in its layout's shape when it has one, else as the plain box.
     */
    public void paint(Graphics2D graphics, Microblock microblock, ValueSetIdentifier valueSetIdentifier, Evaluator currentEvaluator, GlyphLord glyphLord,
                      PaintWhat paintWhat) {
        if (shapeLayout != null && microblock instanceof MicroblockInstance)
            shapeLayout.paint(graphics, microblock, ((MicroblockInstance) microblock).getShapeLayout(), valueSetIdentifier, currentEvaluator, glyphLord, paintWhat);
        else
            microblock.paint(graphics, 1f, null, valueSetIdentifier);
    }

    /** @return the ID of the help page of the definition's microblocks: its name. */
    public String getHelpID() {
        return definitionName;
    }

    /** @return the editor that adds a microblock of this definition. */
    public DefinitionableEditor createAddEditor(ServiceDirector serviceDirector, boolean selectAfterAdding, UndoList undoList, LogicBlock target,
                                                EditorInteraction interaction, Modifiable modifiable, ValueSetIdentifier valueSetIdentifier,
                                                ResourceDirector resourceDirector, GraphicPropertyService.GraphicInfo graphicInfo,
                                                Foundation.ApplicationContext applicationContext, RnetMenuOrderContainer rnetMenuOrderContainer,
                                                ControlProgram controlProgram) {
        return new AddMicroblockEditor(serviceDirector, selectAfterAdding, this, undoList, target, interaction, modifiable, valueSetIdentifier,
                resourceDirector, graphicInfo, rnetMenuOrderContainer, controlProgram);
    }

    /** @return null: a library definition's microblocks are moved, not reshaped, on the page. */
    public DefinitionableEditor createEditor(LogicList destinationLogicList, Definitionable editedThing, UndoList undoList,
                                             EditorInteraction interaction, Modifiable modifiable, ValueSetIdentifier valueSetIdentifier) {
        return null;
    }

    /**
     * @return the pieces of the property page the microblock builder gave the definition; none
     *         for a definition as read from a library (see createDisplayedFieldEditor).
     */
    public List<EditorDefinitionPiece> getEditorDefinitionPieces() {
        return editorDefinitionPieces;
    }

    /** Gives the definition the pieces of its property page (the microblock builder saving it). */
    public void setEditorDefinitionPieces(List<EditorDefinitionPiece> editorDefinitionPieces) {
        this.editorDefinitionPieces = editorDefinitionPieces;
    }

    /**
     * Lays out the receptacles of one microblock of a definition, for a layout.
     */
    public static class MicroblockGeneratorAssistant {
        private final Microblock microblock;

        public MicroblockGeneratorAssistant(Microblock microblock) {
            this.microblock = microblock;
        }

        /**
         * Fills the lists with the receptacles the microblock's definition gives it, down the left
         * (inputs) and right (outputs) edges of its box.
         */
        public void layOutReceptacles(List<Receptacle> inputReceptacles, List<Receptacle> outputReceptacles) {
            if (microblock.getMicroblockDefinition() instanceof MicroblockDefinitionInstance)
                ((MicroblockDefinitionInstance) microblock.getMicroblockDefinition()).layOutReceptacles(microblock, inputReceptacles, outputReceptacles);
        }
    }

    public String getDefinitionName() {
        return definitionName;
    }

    public String getDisplayNameResourceKey() {
        return displayNameKey;
    }

    public String getMenuImageResourceKey() {
        return menuImageResourceKey;
    }

    public String getReferenceNamePrefix() {
        return referenceNamePrefix;
    }

    public String getDefaultReferenceName() {
        return defaultReferenceName;
    }

    public RestrictionLevel getRestrictionLevel() {
        return restrictionLevel;
    }

    public List<EquipmentClassification> getAllowedEquipmentClassifications() {
        return Collections.unmodifiableList(allowedEquipmentClassifications);
    }

    public List<EquipmentClassification> getDisallowedEquipmentClassifications() {
        return Collections.unmodifiableList(disallowedEquipmentClassifications);
    }

    public ComparableProperties getComparableProperties() {
        return comparableProperties;
    }

    public MicroblockDefinitionFlags getMicroblockDefinitionFlags() {
        return flags;
    }

    public WellKnownProperties getWellKnownProperties() {
        return wellKnownProperties;
    }

    public CompiledDefinition getCompiledDefinition() {
        return compiledDefinition;
    }

    /** A library definition names no compiled properties: its blocks compile without them. */
    public List<CompiledProperty> getCompiledProperties() {
        return compiledProperties;
    }

    /** @return a copy of the tree of default properties. */
    public Element getDefaultProperties() {
        return (Element) defaultProperties.clone();
    }

    public String getDefaultValue(Path path) {
        Element property = findProperty(path);
        return property == null ? null : property.getAttributeValue(path.getAttribute());
    }

    /**
     * The information of a property of the tree: its editor by the property's type (its tag) and
     * the rule of a number type. A directory (a DIR, or any node holding others) has none.
     */
    public PropertyInfo getPropertyInfo(Path path, boolean anyAttribute) {
        Element property = defaultProperties == null ? null : findProperty(path);
        if (property == null || property == defaultProperties || property.getName().equals("DIR") || !property.getChildren().isEmpty())
            return null;
        if (!anyAttribute && path.getAttribute() != null && property.getAttribute(path.getAttribute()) == null)
            return null;
        return new TreePropertyInfo(property.getName());
    }

    /** What a property's type (its tag in the property tree) tells of it. */
    private static class TreePropertyInfo implements PropertyInfo {
        private final String type;

        TreePropertyInfo(String type) {
            this.type = type;
        }

        public DisplayedFieldRule getDisplayedFieldRule() {
            if (type.equals("REAL"))
                return new RealRule();
            if (type.equals("INT"))
                return new IntegerRule();
            return null;
        }

        /** The property tree holds no choices. */
        public Choices getChoices() {
            return null;
        }

        public EditorType getEditorType() {
            if (type.equals("REAL"))
                return EditorType.REAL;
            if (type.equals("INT"))
                return EditorType.INT;
            if (type.equals("BOOL"))
                return EditorType.BOOL;
            if (type.equals("BIT"))
                return EditorType.BIT;
            if (type.equals("ENUM"))
                return EditorType.ENUM;
            if (type.equals("OBJID"))
                return EditorType.OBJID;
            return EditorType.CHRSTR;
        }
    }

    /**
     * @return where microblocks of this definition keep that well-known property, or null when
     *         they have none.
     */
    public Path getWellKnownPropertyXPath(WellKnownProperty wellKnownProperty) {
        List<PathWithDisplayName> paths = wellKnownProperties.getAsList(wellKnownProperty);
        return paths.isEmpty() ? null : paths.get(0);
    }

    /**
     * @return a new microblock of this definition at (0, 0), with its receptacles and no
     *         reference name yet.
     */
    public Microblock createMicroblock(ValueSetIdentifier valueSetId) {
        MicroblockInstance microblockInstance = new MicroblockInstance(this, valueSetId);
        calculateReceptacles(microblockInstance, valueSetId);
        return microblockInstance;
    }

    /**
     * Lays the receptacles out on the microblock's box: inputs down its left edge, outputs down
     * its right edge, one pitch apart, in definition order. Connections to the old receptacles
     * are not carried over.
     */
    public void calculateReceptacles(Microblock microblock, ValueSetIdentifier valueSetIdentifier) {
        microblock.getInputReceptacles().clear();
        microblock.getOutputReceptacles().clear();
        if (shapeLayout != null && microblock instanceof MicroblockInstance) {
            ShapeInformation shapeInformation = shapeLayout.generate(new MicroblockGeneratorAssistant(microblock), valueSetIdentifier);
            ((MicroblockInstance) microblock).setShapeInformation(shapeInformation);
            microblock.getInputReceptacles().addAll(shapeInformation.getInputReceptacles());
            microblock.getOutputReceptacles().addAll(shapeInformation.getOutputReceptacles());
        } else
            layOutReceptacles(microblock, microblock.getInputReceptacles(), microblock.getOutputReceptacles());
    }

    private void layOutReceptacles(Microblock microblock, List<Receptacle> inputReceptacles, List<Receptacle> outputReceptacles) {
        Point location = microblock.getBounds().getLocation();
        for (ReceptacleDefinition receptacleDefinition : receptacleDefinitions) {
            List<Receptacle> side = receptacleDefinition.isInput() ? inputReceptacles : outputReceptacles;
            Point receptacleLocation = new Point(location.x + (receptacleDefinition.isInput() ? 0 : WIDTH), location.y + PITCH * (side.size() + 1));
            side.add(new MicroblockReceptacle(microblock, receptacleDefinition, receptacleLocation));
        }
    }

    /**
     * A library definition carries no property page pieces: its microblocks' editor holds their
     * reference name and property values.
     */
    public DisplayedFieldEditor createDisplayedFieldEditor(DisplayedFieldEditorInfo displayedFieldEditorInfo, LogicList destinationLogicList,
                                                           Definitionable editedThing, UndoList undoLord, ServiceDirector serviceDirector,
                                                           ValueSetIdentifier valueSetId) {
        return new MicroblockInstanceDisplayedFieldEditor(displayedFieldEditorInfo, destinationLogicList,
                (Microblock) editedThing, undoLord, valueSetId);
    }

    /** The element of the default property tree at the path, or null. */
    private Element findProperty(Path path) {
        Element element = defaultProperties;
        for (String step : path.getPath().split("/")) {
            if (step.isEmpty())
                continue;
            Matcher matcher = PATH_STEP.matcher(step);
            if (!matcher.matches())
                return null;
            Element next = null;
            for (Object child : element.getChildren(matcher.group(1))) {
                Element childElement = (Element) child;
                if (matcher.group(2) == null || matcher.group(2).equals(childElement.getAttributeValue("reference-name"))) {
                    next = childElement;
                    break;
                }
            }
            if (next == null)
                return null;
            element = next;
        }
        return element;
    }

    public String toString() {
        return definitionName;
    }
}
