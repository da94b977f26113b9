package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.logicbuilder.foundation.interfaces.Boundable;
import com.callazo.logicbuilder.foundation.interfaces.Collidable;
import com.callazo.logicbuilder.foundation.interfaces.Definitionable;
import com.callazo.logicbuilder.foundation.interfaces.Highlightable;
import com.callazo.logicbuilder.foundation.interfaces.Movable;
import com.callazo.logicbuilder.foundation.interfaces.Paintable;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.ReferenceNameable;
import com.callazo.logicbuilder.foundation.interfaces.Selectable;
import com.callazo.logicbuilder.foundation.interfaces.TestSetupGenerator;
import com.callazo.logicbuilder.foundation.interfaces.UserDisplayable;
import com.callazo.logicbuilder.foundation.properties.GQLProperty;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownProperty;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.shape.ShapeInformation;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Rectangle;
import java.util.List;

/**
 * A block of control logic placed in a logic block, made from a microblock definition.
 */
public interface Microblock extends Evaluator, ReferenceNameable, Definitionable, Boundable,
        UserDisplayable, Paintable, Highlightable, TestSetupGenerator, Movable, Selectable, Collidable {

    /** A microblock may not be dropped where it overlaps another: its body is where it collides. */
    default List<Rectangle> getCollisionRectangles() {
        return java.util.Collections.singletonList(getBounds());
    }

    default int getCollidableType() {
        return Collidable.MICROBLOCK;
    }

    /**
     * @return the name of the definition this microblock was made from, for example "m$pid2ra".
     */
    String getDefinitionName();

    MicroblockDefinition getMicroblockDefinition();

    /**
     * @return the resource key of the name the user sees for this kind of microblock.
     */
    String getDisplayNameKey();

    /**
     * @return the value of the property at the path in the value set, or null when there is none.
     */
    String getPropertyValue(Path path, ValueSetIdentifier valueSetIdentifier);

    /**
     * @return true when the value set holds a value of its own for the property (overriding the
     *         default value set's).
     */
    boolean isOverridden(Path path, ValueSetIdentifier valueSetIdentifier);

    /**
     * @return the path of the well-known property (display name, description, ...) in this
     *         microblock's properties, or null when its definition has none.
     */
    Path getWellKnownPropertyXPath(WellKnownProperty wellKnownProperty);

    /**
     * Sets the value of a property the user may not edit (for example a download flag).
     */
    void setNonUserEditablePropertyValue(Path path, String value, ValueSetIdentifier valueSetIdentifier);

    /**
     * @return the input receptacles, in their order on the block.
     */
    List<Receptacle> getInputReceptacles();

    /**
     * @return the output receptacles, in their order on the block.
     */
    List<Receptacle> getOutputReceptacles();

    /**
     * @return the input or output receptacle at the index (see Receptacle.getIndex), or null
     *         when the side has none there
     */
    default Receptacle getReceptacleAtIndex(boolean isInput, int index) {
        for (Receptacle receptacle : isInput ? getInputReceptacles() : getOutputReceptacles()) {
            if (receptacle.getIndex() == index)
                return receptacle;
        }
        return null;
    }

    /**
     * @return true for a multiblock (a microblock made of a logic block of its own).
     */
    boolean isMultiblock();

    /**
     * @return true for a meta microblock: one that is not placed on the logic page but carries
     *         more about a microblock it is linked to, or about the whole program.
     */
    boolean isMetaMicroblock();

    /**
     * @return the lowest version of the application that can open a program holding this
     *         microblock.
     */
    float getMinimumVersion();

    /**
     * @return the number that tells this microblock apart from all others in its control program.
     */
    long getUniqueID();

    /** Gives the microblock its ID, unique in its control program. */
    void setUniqueID(long uniqueID);

    /**
     * @return the meta microblocks linked to this microblock (written and read with it).
     */
    List<MetaMicroblockInstance> getMetaMicroblocks();

    /** Links a meta microblock to this microblock. */
    void addMetaMicroblock(MetaMicroblockInstance metaMicroblock);

    /**
     * @return the property at the path with the GQL (graphics query) expression views use for
     *         it; its expression is null when it has none
     */
    GQLProperty getGQLProperty(Path path, boolean create);

    /**
     * @return the x-data the compiled program holds of this microblock in the value set (in
     *         metric units or not), or null when it has none
     */
    String getXData(ValueSetIdentifier valueSetIdentifier, boolean useMetricUnits);

    /**
     * @return the paths of the properties that are read-only on the controller.
     */
    List<Path> getReadOnlyPropertyPaths();

    /**
     * @return the box the microblock takes on the logic page.
     */
    Rectangle getLogicPageBounds();

    /**
     * @return the shape the microblock is drawn with.
     */
    ShapeInformation getShapeLayout();

    /**
     * Visits the property values a microblock overrides.
     */
    interface OverrideVisitor {
        void visitOverride(ValueSetIdentifier valueSetIdentifier, Path path, String value);
    }
}
