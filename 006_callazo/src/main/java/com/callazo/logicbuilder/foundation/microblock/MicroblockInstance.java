package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.Hierarchy;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.properties.GQLProperty;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownProperty;
import com.callazo.logicbuilder.foundation.shape.ShapeInformation;
import com.callazo.logicbuilder.foundation.shape.SimpleLayoutDefinition;
import com.callazo.logicbuilder.foundation.valueset.BasicPropertyOverrides;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * A microblock placed in a program: made from a library definition, it has a reference name, a
 * unique ID, a location, receptacles laid out by its definition, and property values kept per
 * value set as overrides of the definition's defaults.
 */
public class MicroblockInstance implements Microblock, BasicPropertyOverrides.PropertyOwner {

    /**
     * Placeholders: {0} indent, {1}{2} variable name and counter, {3} test foundation name,
     * {4} definition name, {5} reference name, {6} and {7} x and y.
     */
    private static final String NEW_MICROBLOCK_DECLARATION_FORMAT =
        "{0}Microblock {1}{2} = {3}.addMicroblock(\"{4}\", \"{5}\", controlProgram, new Point({6}, {7}));\n";

    private final MicroblockDefinition definition;
    private String referenceName;
    private long uniqueID;
    private final Point location = new Point();
    private final List<Receptacle> inputReceptacles = new ArrayList<Receptacle>();
    private final List<Receptacle> outputReceptacles = new ArrayList<Receptacle>();
    private final List<MetaMicroblockInstance> metaMicroblocks = new ArrayList<MetaMicroblockInstance>();
    protected final BasicPropertyOverrides propertyOverrides;
    /** The properties marked read-only for the controller's user (see MicroblockReaderWriter). */
    private final List<Path> readOnlyPropertyPaths = new ArrayList<Path>();
    /** The shape the microblock is drawn with; each microblock has its own. */
    protected ShapeInformation shapeLayout = new ShapeInformation(new SimpleLayoutDefinition(Color.WHITE));

    /**
     * @param valueSetIdentifier the program's default value set
     */
    MicroblockInstance(MicroblockDefinition microblockDefinition, ValueSetIdentifier valueSetIdentifier) {
        this.definition = microblockDefinition;
        this.propertyOverrides = new BasicPropertyOverrides(valueSetIdentifier, this);
    }

    public String getReferenceName() {
        return referenceName;
    }

    public void setReferenceName(String referenceName) {
        this.referenceName = referenceName;
    }

    public Definition getDefinition() {
        return definition;
    }

    public MicroblockDefinition getMicroblockDefinition() {
        return definition;
    }

    public String getDefinitionName() {
        return definition.getDefinitionName();
    }

    public String getDisplayNameKey() {
        return definition.getDisplayNameResourceKey();
    }

    public long getUniqueID() {
        return uniqueID;
    }

    public void setUniqueID(long uniqueID) {
        this.uniqueID = uniqueID;
    }

    /** @return a copy of the top left corner. */
    public Point getLocation() {
        return new Point(location);
    }

    /** Moves the microblock; its receptacles move with it. */
    public void setLocation(Point newLocation) {
        int deltaX = newLocation.x - location.x;
        int deltaY = newLocation.y - location.y;
        location.setLocation(newLocation);
        if (!inputReceptacles.isEmpty() || !outputReceptacles.isEmpty()) {
            // the placed receptacles move along and keep their junctions
            for (Receptacle receptacle : inputReceptacles)
                receptacle.getLocation().translate(deltaX, deltaY);
            for (Receptacle receptacle : outputReceptacles)
                receptacle.getLocation().translate(deltaX, deltaY);
        } else if (definition instanceof MicroblockDefinitionInstance)
            ((MicroblockDefinitionInstance) definition).calculateReceptacles(this, getDefaultValueSetIdentifier());
    }

    public ValueSetIdentifier getDefaultValueSetIdentifier() {
        return propertyOverrides.getDefaultValueSetIdentifier();
    }

    public List<Receptacle> getInputReceptacles() {
        return inputReceptacles;
    }

    public List<Receptacle> getOutputReceptacles() {
        return outputReceptacles;
    }

    public String getPropertyValue(Path path, ValueSetIdentifier valueSetIdentifier) {
        return propertyOverrides.getPropertyValue(valueSetIdentifier, path);
    }

    public String evaluateTextValue(Path path, ValueSetIdentifier valueSetIdentifier) {
        return getPropertyValue(path, valueSetIdentifier);
    }

    public boolean isOverridden(Path path, ValueSetIdentifier valueSetIdentifier) {
        return propertyOverrides.isOverridden(valueSetIdentifier, path);
    }

    /** A value for a property the definition lacks is not kept. */
    public void setNonUserEditablePropertyValue(Path path, String value, ValueSetIdentifier valueSetIdentifier) {
        propertyOverrides.setPropertyValue(valueSetIdentifier, path, value);
    }

    public Path getWellKnownPropertyXPath(WellKnownProperty wellKnownProperty) {
        if (definition instanceof MicroblockDefinitionInstance)
            return ((MicroblockDefinitionInstance) definition).getWellKnownPropertyXPath(wellKnownProperty);
        return null;
    }

    /**
     * The definition's default at the path, as a node whose attributes are read from the
     * definition; null when the definition has no such property.
     */
    public Hierarchy getDefaultHierarchy(final Path path) {
        if (definition.getDefaultValue(path) == null)
            return null;
        return new Hierarchy() {
            public String getName() {
                String lastNode = path.getPath().substring(path.getPath().lastIndexOf('/') + 1);
                int predicate = lastNode.indexOf('[');
                return predicate < 0 ? lastNode : lastNode.substring(0, predicate);
            }

            public String getAttribute(String attributeName) {
                return definition.getDefaultValue(new PathInstance(path.getPath(), attributeName));
            }
        };
    }

    /** Visits the values the microblock overrides in the value set, with their paths. */
    public void visitOverrides(ValueSetIdentifier valueSetIdentifier, OverrideVisitor overrideVisitor) {
        propertyOverrides.visitOverrides(valueSetIdentifier, overrideVisitor);
    }

    public List<MetaMicroblockInstance> getMetaMicroblocks() {
        return metaMicroblocks;
    }

    /** A meta microblock already linked is not linked twice. */
    public void addMetaMicroblock(MetaMicroblockInstance metaMicroblock) {
        if (!metaMicroblocks.contains(metaMicroblock))
            metaMicroblocks.add(metaMicroblock);
    }

    /**
     * A library definition names no GQL expressions, so the property has none.
     */
    public GQLProperty getGQLProperty(Path path, boolean create) {
        return new GQLProperty(null, path.getPath(), path.getAttribute());
    }

    public boolean isMultiblock() {
        return false;
    }

    public boolean isMetaMicroblock() {
        return false;
    }

    /** A library microblock needs no newer builder than the first that reads its file. */
    public float getMinimumVersion() {
        return 0;
    }

    /** The box its definition lays out: receptacles sit on its left and right edges. */
    public Rectangle getBounds() {
        int rows = Math.max(1, Math.max(inputReceptacles.size(), outputReceptacles.size()));
        return new Rectangle(location.x, location.y, MicroblockDefinitionInstance.WIDTH, MicroblockDefinitionInstance.PITCH * (rows + 1));
    }

    /**
     * Keeps the values the microblock holds for one value set under another identifier (of the
     * program the microblock moves into).
     */
    public void swapValueSetIdentifierInstances(ValueSetIdentifier existingValueSetIdentifier, ValueSetIdentifier newValueSetIdentifier) {
        propertyOverrides.swapValueSetIdentifierInstances(existingValueSetIdentifier, newValueSetIdentifier);
    }

    /** @return the shape the microblock is drawn with. */
    public ShapeInformation getShapeLayout() {
        return shapeLayout;
    }

    /** Gives the microblock the shape it is drawn with. */
    public void setShapeInformation(ShapeInformation shapeInformation) {
        this.shapeLayout = shapeInformation;
    }

    /**
     * Brings the microblock up to date after a change of its shape: receptacles not placed yet
     * are laid out for the value set (placed ones keep their junctions). The microblock is drawn
     * from its shape each time, so there is no image to refresh.
     */
    protected void updateReceptaclesAndImageCache(ValueSetIdentifier valueSetIdentifier) {
        if (inputReceptacles.isEmpty() && outputReceptacles.isEmpty() && definition instanceof MicroblockDefinitionInstance)
            ((MicroblockDefinitionInstance) definition).calculateReceptacles(this, valueSetIdentifier);
    }

    /**
     * @return true when the other microblock is of the same definition and holds the same value
     *         in its default value set at every property either of them overrides there
     */
    public boolean arePropertiesEqual(Microblock microblock) {
        if (!getDefinitionName().equals(microblock.getDefinitionName()) || !(microblock instanceof MicroblockInstance))
            return false;
        MicroblockInstance other = (MicroblockInstance) microblock;
        final List<Path> paths = new ArrayList<Path>();
        OverrideVisitor collector = new OverrideVisitor() {
            public void visitOverride(ValueSetIdentifier valueSetIdentifier, Path path, String value) {
                paths.add(path);
            }
        };
        visitOverrides(getDefaultValueSetIdentifier(), collector);
        other.visitOverrides(other.getDefaultValueSetIdentifier(), collector);
        for (Path path : paths) {
            String value = getPropertyValue(path, getDefaultValueSetIdentifier());
            String otherValue = other.getPropertyValue(path, other.getDefaultValueSetIdentifier());
            if (value == null ? otherValue != null : !value.equals(otherValue))
                return false;
        }
        return true;
    }

    /** A library definition gives its microblocks no x-data. */
    public String getXData(ValueSetIdentifier valueSetIdentifier, boolean useMetricUnits) {
        return null;
    }

    /** The paths marked read-only on the microblock's page; none at first. */
    public List<Path> getReadOnlyPropertyPaths() {
        return readOnlyPropertyPaths;
    }

    public Rectangle getLogicPageBounds() {
        return getBounds();
    }

    public String getShortDescription(ValueSetIdentifier valueSetIdentifier) {
        return referenceName + " (" + getDefinitionName() + ")";
    }

    public String getReallyShortDescription(ValueSetIdentifier valueSetIdentifier) {
        return referenceName;
    }

    /** Draws the box, its reference name and its receptacles. */
    public void paint(Graphics2D graphics, float zoomFactor, DirtyRegion dirtyRegion, ValueSetIdentifier valueSetIdentifier) {
        Rectangle bounds = getBounds();
        if (dirtyRegion != null && !dirtyRegion.intersects(bounds))
            return;
        graphics.setColor(shapeLayout.getDefinition().getBaseColor());
        graphics.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
        graphics.setColor(Color.BLACK);
        graphics.drawRect(bounds.x, bounds.y, bounds.width, bounds.height);
        if (referenceName != null)
            graphics.drawString(referenceName, bounds.x + 2, bounds.y + MicroblockDefinitionInstance.PITCH - 1);
        List<Receptacle> receptacles = new ArrayList<Receptacle>(inputReceptacles);
        receptacles.addAll(outputReceptacles);
        for (Receptacle receptacle : receptacles) {
            Rectangle receptacleBounds = receptacle.getBounds();
            graphics.fillRect(receptacleBounds.x, receptacleBounds.y, receptacleBounds.width, receptacleBounds.height);
        }
    }

    /**
     * Writes the Java line that adds this microblock in a test foundation: the variable is
     * "selectedMicroblock" or "microblock" with a counter.
     */
    public void generateTestSetupCode(String testFoundationName, String logicBlockName, GeneratorInteraction interaction, LogicBlock parentLogicBlock) {
        String variableName = interaction.isSelected(this, parentLogicBlock) ? "selectedMicroblock" : "microblock";
        int index = interaction.getVariableIndex(variableName);
        interaction.incrementVariableIndex(variableName);
        // Numbers are turned into strings first, so MessageFormat adds no grouping separators.
        interaction.addString(MessageFormat.format(NEW_MICROBLOCK_DECLARATION_FORMAT, "", variableName, Integer.toString(index),
                testFoundationName, getDefinitionName(), referenceName, Integer.toString(location.x), Integer.toString(location.y)));
    }

    public String toString() {
        return "Microblock '" + referenceName + "' (" + getDefinitionName() + ")";
    }
}
