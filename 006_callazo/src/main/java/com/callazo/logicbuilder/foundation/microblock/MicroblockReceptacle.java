/*
 * Models one connection point on a placed microblock. It has a fixed location and the receptacle
 * definition it was made from. The junctions ending at it are kept in a BasicJunctionContainer.
 * Its direction and name come from the definition, and its position is looked up from the
 * microblock's input or output receptacle list.
 */
package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.logicbuilder.foundation.junction.BasicJunctionContainer;
import com.callazo.logicbuilder.foundation.junction.Junction;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;

/**
 * A receptacle of a microblock, made from one of its definition's receptacle definitions.
 * Connections end here.
 */
public class MicroblockReceptacle implements Receptacle {
    /** Half the width of the area a receptacle takes around its location. */
    private static final int HALF_SIZE = 3;

    private final Microblock microblock;
    private final ReceptacleDefinition receptacleDefinition;
    private final Point location;
    private final BasicJunctionContainer basicJunctionContainer = new BasicJunctionContainer(true);

    public MicroblockReceptacle(Microblock microblock, ReceptacleDefinition receptacleDefinition, Point location) {
        this.microblock = microblock;
        this.receptacleDefinition = receptacleDefinition;
        // The location is copied, so later changes to the caller's Point do not move the
        // receptacle.
        this.location = new Point(location);
    }

    public Microblock getMicroblock() {
        return microblock;
    }

    public ReceptacleDefinition getDefinition() {
        return receptacleDefinition;
    }

    public ReceptacleDefinition getReceptacleDefinition() {
        // Returns the same object as getDefinition.
        return receptacleDefinition;
    }

    public Point getLocation() {
        // Returns the stored Point itself, not a copy.
        return location;
    }

    public Rectangle getBounds() {
        // Gives a square of side 2 * HALF_SIZE + 1 centred on the location. For a location of (10,
        // 20), the result is x=7, y=17, width 7, height 7.
        return new Rectangle(location.x - HALF_SIZE, location.y - HALF_SIZE, 2 * HALF_SIZE + 1, 2 * HALF_SIZE + 1);
    }

    public List<Junction> getJunctions() {
        return basicJunctionContainer.getJunctions();
    }

    public void addJunction(Junction junction) {
        basicJunctionContainer.addJunction(junction);
    }

    public void removeJunction(Junction junction) {
        basicJunctionContainer.removeJunction(junction);
    }

    public boolean isInput() {
        return receptacleDefinition.isInput();
    }

    public int getIndex() {
        // Searches the input list or the output list, by direction. It returns -1 if the
        // microblock does not list this receptacle.
        return (isInput() ? microblock.getInputReceptacles() : microblock.getOutputReceptacles()).indexOf(this);
    }

    public Junction getJunction() {
        // Gives the first junction attached, or null when none is attached.
        return getJunctions().isEmpty() ? null : getJunctions().get(0);
    }

    public boolean isLabel() {
        return false;
    }

    public boolean isTerminator() {
        return true;
    }

    public String getShortDescription(ValueSetIdentifier valueSetIdentifier) {
        // For a microblock named M1 and an input defined as 'In', the result is M1 input 'In'.
        return microblock.getReferenceName() + " " + (isInput() ? "input" : "output") + " '" + receptacleDefinition.getName() + "'";
    }

    public String getReallyShortDescription(ValueSetIdentifier valueSetIdentifier) {
        return receptacleDefinition.getName();
    }

    public String toString() {
        // A null microblock shows as "?".
        return (microblock == null ? "?" : microblock.getReferenceName()) + "." + receptacleDefinition.getName();
    }
}
