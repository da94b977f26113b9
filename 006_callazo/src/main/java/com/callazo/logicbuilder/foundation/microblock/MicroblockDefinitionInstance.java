package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.interfaces.Definitionable;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.properties.ComparableProperties;
import com.callazo.logicbuilder.foundation.properties.OverriddenPropertyInfo;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownProperty;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import org.jdom.Element;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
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
    private final ComparableProperties comparableProperties = new ComparableProperties();
    private final Element defaultProperties;
    private final List<ReceptacleDefinition> receptacleDefinitions;
    private final Map<String, Path> wellKnownProperties;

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
        this.wellKnownProperties = new HashMap<String, Path>(wellKnownProperties);
        for (OverriddenPropertyInfo override : overrides) {
            Element property = findProperty(override.getPath());
            if (property == null) {
                System.out.println("Can't find property " + override.getPath() + " of " + definitionName + " to override");
            } else {
                property.setAttribute(override.getPath().getAttribute(), override.getValue());
            }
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

    /** @return a copy of the tree of default properties. */
    public Element getDefaultProperties() {
        return (Element) defaultProperties.clone();
    }

    public String getDefaultValue(Path path) {
        Element property = findProperty(path);
        return property == null ? null : property.getAttributeValue(path.getAttribute());
    }

    /**
     * @return where microblocks of this definition keep that well-known property, or null when
     *         they have none.
     */
    public Path getWellKnownPropertyXPath(WellKnownProperty wellKnownProperty) {
        return wellKnownProperties.get(wellKnownProperty.getName());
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
        Point location = microblock.getBounds().getLocation();
        microblock.getInputReceptacles().clear();
        microblock.getOutputReceptacles().clear();
        for (ReceptacleDefinition receptacleDefinition : receptacleDefinitions) {
            List<Receptacle> side = receptacleDefinition.isInput() ? microblock.getInputReceptacles() : microblock.getOutputReceptacles();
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
        return new com.callazo.logicbuilder.foundation.services.MicroblockInstanceDisplayedFieldEditor(displayedFieldEditorInfo, destinationLogicList,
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
