package com.callazo.logicbuilder.foundation.interfaces;

import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.List;

/**
 * Holds a page's wires, labels, microblocks and figures, each also found by reference name.
 */
public interface LogicList extends Debuggable, Paintable, TestSetupGenerator {

    // wires
    public void addWire(Wire wire);

    public void removeWire(Wire wire);

    public List<Wire> getWires();

    /**
     * Takes a raw List, so the compiler does not check element types here or in the other bulk add
     * and remove methods.
     */
    public void removeWires(List wires);

    public void addWires(List wires);

    public Wire getWire(String referenceName);

    // labels
    public void addLabel(Label label);

    public void removeLabel(Label label);

    public void addLabels(List labels);

    public List<Label> getLabels();

    public Label getLabel(String referenceName);

    //microblocks
    public void addMicroblock(Microblock microblock);

    public void removeMicroblock(Microblock microblock);

    public List<Microblock> getMicroblocks();

    public List<Microblock> getMicroblocksAsFlatList();

    public void removeMicroblocks(List microblocks);

    public void addMicroblocks(List microblocks);

    public Microblock getMicroblock(String referenceName);

    /**
     * Overload of the String lookup, matched by numeric id instead of reference name.
     */
    public Microblock getMicroblock (long idNumber);

    // figures
    public void addFigure(Figure figure);

    public void removeFigure(Figure figure);

    public List<Figure> getFigures();

    public void removeFigures(List figures);

    public void addFigures(List figures);

    public Figure getFigure(String referenceName);

    /**
     * remove all items from this collection
     */
    public void clear();

    /**
     * remove all items in logicList from this collection
     */
    public void removeAll(LogicList logicList);

    /**
     * add all items in logicList to this collection
     */
    public void addAll(LogicList logicList);

    public boolean isEmpty();

    public void print(Graphics2D g2d, float zoomFactor, DirtyRegion dirtyRegion, ValueSetIdentifier displayValueSetIdentifier);

    /**
     * @param includesMicroBlocks tells us if the input to us should include the microblocks or not, if it doesn't
     * then we will throw away the points of the microblocks that we have generated
     */
    public Rectangle calculateSmallestRectangle(boolean includesMicroBlocks);

    public void recalcuateBounds();

    public Rectangle getBounds();

    /**
     * The int element type selects which kind of element is visited.
     */
    public void visitElements(int elementType, LogicListVisitor visitor);

    public void visitElementsCancelable(int elementType, LogicListVisitorCancelable visitor);

    public void visitElementsAndMultiblocks(int elementType, LogicListVisitorWithMultiblocks visitor);

    public boolean contains(Microblock microblock);

    public boolean contains(Wire wire);

    public boolean contains(Label label);

    public boolean contains(Figure figure);

    /**
     * Overloads resolve on the argument's static type, so a Microblock held in an Object variable
     * reaches this method, not contains(Microblock).
     */
    public boolean contains(Object object);

    public boolean containsNoLogicItems();

    public List<Multiblock> getMultiblocks();

    public int size();

    /**
     * Copy all of our items to the target logic list.
     *
     * @param target the <CODE>LogicList</CODE> to which to copy our elements.
     */
    void copyTo(LogicList target);
}
