/*
 * Holds the elements of one logic drawing (microblocks, wires, labels and figures) in separate
 * lists, together with a bounding rectangle that covers them. Multiblocks are kept twice: in the
 * microblock list and in a second list of their own, which is what lets flat lookups and visits
 * reach the logic lists nested inside them. Adding an element only grows the bounds, while
 * removing one recomputes them from the page size and every remaining element. Painting, printing,
 * visitors and test setup generation all walk the same lists in a fixed order: figures first and
 * microblocks last when drawing.
 */
package com.callazo.logicbuilder.foundation;

import com.callazo.green.common.foundation.ReorderableList;
import com.callazo.green.common.foundation.SmallestRectangle;
import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.LogicListVisitor;
import com.callazo.logicbuilder.foundation.interfaces.LogicListVisitorCancelable;
import com.callazo.logicbuilder.foundation.interfaces.LogicListVisitorWithMultiblocks;
import com.callazo.logicbuilder.foundation.interfaces.TestSetupGenerator;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A LogicList backed by plain lists, plus a reorderable list for figures so their stacking order
 * can change.
 */
public class LogicListInstance implements LogicList {
    /**
     * Grown in place by calculateBounds on each add and replaced by a fresh rectangle on each
     * remove; recalcuateBounds instead overwrites the existing object.
     */
    private Rectangle bounds;
    private List<Microblock> microblocks;
    /**
     * Holds each microblock whose isMultiblock() is true. The add and remove methods keep it a
     * subset of the microblocks list.
     */
    private List<Multiblock> multiblocks;
    private List<Wire> wires;
    private List<Label> labels;
    private List<Figure> figures;
    /**
     * Fixed at 1000 x 1000; it seeds the initial bounds and, when requested, sets the minimum
     * extent in calculateSmallestRectangle.
     */
    private Dimension pageSize;

    /**
     * Starts empty, with bounds equal to the page: x=0, y=0, width=1000, height=1000.
     */
    public LogicListInstance() {
        wires = new ArrayList<Wire>();
        labels = new ArrayList<Label>();
        microblocks = new ArrayList<Microblock>();
        figures = new ReorderableList();
        pageSize = new Dimension(1000, 1000);
        bounds = new Rectangle(new Point(0, 0), pageSize);
        multiblocks = new ArrayList<Multiblock>();
    }

    /**
     * Each single-element constructor runs the default setup first and then the matching add
     * method, so the bounds grow if the element lies outside the page.
     */
    public LogicListInstance(Microblock microblock) {
        this();
        addMicroblock(microblock);
    }

    public LogicListInstance(Label label) {
        this();
        addLabel(label);
    }

    public LogicListInstance(Wire wire) {
        this();
        addWire(wire);
    }

    public LogicListInstance(Figure figure) {
        this();
        addFigure(figure);
    }

    /**
     * Microblocks and multiblocks go into new ArrayLists, so adding or removing blocks here leaves
     * the source's block lists alone. Wires, labels, figures and the bounds rectangle are kept
     * exactly as the source's getters return them. For a LogicListInstance source these are the
     * same objects, shared by both lists.
     */
    public LogicListInstance(LogicList toCopy) {
        wires = toCopy.getWires();
        labels = toCopy.getLabels();
        microblocks = new ArrayList<Microblock>(toCopy.getMicroblocks());
        figures = toCopy.getFigures();
        pageSize = new Dimension(1000, 1000);
        bounds = toCopy.getBounds();
        multiblocks = new ArrayList<Multiblock>(toCopy.getMultiblocks());
    }

    /**
     * Draws in layer order, so later layers cover earlier ones: figures, then wires, then labels,
     * then microblocks on top. A null dirty region draws everything; otherwise only elements whose
     * bounds intersect it are drawn.
     */
    public void paint(Graphics2D graphics, float zoomFactor, DirtyRegion dirtyRegion, ValueSetIdentifier runtimetime) {
        // paint things that are behind first or not influenced by
        // covering elements
        paintFigures(graphics, zoomFactor, dirtyRegion, runtimetime);
        paintWires(graphics, zoomFactor, dirtyRegion, runtimetime);
        paintLabels(graphics, zoomFactor, dirtyRegion, runtimetime);
        paintMicroblocks(graphics, zoomFactor, dirtyRegion, runtimetime);
    }

    /**
     * Uses the same layer order as paint, but figures and labels go through their print methods
     * while wires and microblocks are still painted.
     */
    public void print(Graphics2D guts, float zoomFactor, DirtyRegion dirtyRegion, ValueSetIdentifier runtimetime) {
        printFigures(guts, zoomFactor, dirtyRegion, runtimetime);
        paintWires(guts, zoomFactor, dirtyRegion, runtimetime);
        printLabels(guts, zoomFactor, dirtyRegion, runtimetime);
        paintMicroblocks(guts, zoomFactor, dirtyRegion, runtimetime);
    }

    /**
     * Same dirty-region filter as paintLabels, but calls print on each label instead of paint.
     */
    private void printLabels(Graphics2D graphics, float zoomFactor, DirtyRegion dirtyRegion, ValueSetIdentifier runtimetime) {
        Label label;
        Rectangle labelBounds;
        Iterator labelIterator = labels.iterator();
        while (labelIterator.hasNext()) {
            label = (Label) labelIterator.next();
            labelBounds = label.getBounds();
            if (dirtyRegion == null || dirtyRegion.intersects(labelBounds)) {
                label.print(graphics, zoomFactor, dirtyRegion, runtimetime);
            }
        }
    }

    private void printFigures(Graphics2D graphics, float zoomFactor, DirtyRegion dirtyRegion, ValueSetIdentifier runtimetime) {
        Figure figure;
        Rectangle figureBounds;
        Iterator figureIterator = figures.iterator();
        while (figureIterator.hasNext()) {
            figure = (Figure) figureIterator.next();
            figureBounds = figure.getBounds();
            if (dirtyRegion == null || dirtyRegion.intersects(figureBounds)) {
                figure.print(graphics, zoomFactor, dirtyRegion, runtimetime);
            }
        }
    }

    /**
     * Only top-level microblocks are drawn here; drawing anything inside a multiblock is left to
     * the multiblock's own paint call.
     */
    private void paintMicroblocks(Graphics2D graphics, float zoomFactor, DirtyRegion dirtyRegion, ValueSetIdentifier runtimetime) {
        Microblock microblock = null;
        Rectangle microblockBounds;
        Iterator microblockIterator = microblocks.iterator();
        while (microblockIterator.hasNext()) {
            microblock = (Microblock) microblockIterator.next();
            microblockBounds = microblock.getBounds();
            if (dirtyRegion == null || dirtyRegion.intersects(microblockBounds)) {
                microblock.paint(graphics, zoomFactor, dirtyRegion, runtimetime);
            }
        }
    }

    private void paintWires(Graphics2D graphics, float zoomFactor, DirtyRegion dirtyRegion, ValueSetIdentifier runtimetime) {
        Rectangle wireBounds;
        Iterator wireIterator = wires.iterator();
        Wire wire = null;
        while (wireIterator.hasNext()) {
            wire = (Wire) wireIterator.next();
            wireBounds = wire.getBounds();
            if (dirtyRegion == null || dirtyRegion.intersects(wireBounds)) {
                wire.paint(graphics, zoomFactor, dirtyRegion, runtimetime);
            }
        }
    }

    private void paintLabels(Graphics2D graphics, float zoomFactor, DirtyRegion dirtyRegion, ValueSetIdentifier runtimetime) {
        Label label;
        Rectangle labelBounds;
        Iterator labelIterator = labels.iterator();
        while (labelIterator.hasNext()) {
            label = (Label) labelIterator.next();
            labelBounds = label.getBounds();
            if (dirtyRegion == null || dirtyRegion.intersects(labelBounds)) {
                label.paint(graphics, zoomFactor, dirtyRegion, runtimetime);
            }
        }
    }

    private void paintFigures(Graphics2D graphics, float zoomFactor, DirtyRegion dirtyRegion, ValueSetIdentifier runtimetime) {
        Figure figure;
        Rectangle figureBounds;
        Iterator figureIterator = figures.iterator();
        while (figureIterator.hasNext()) {
            figure = (Figure) figureIterator.next();
            figureBounds = figure.getBounds();
            if (dirtyRegion == null || dirtyRegion.intersects(figureBounds)) {
                figure.paint(graphics, zoomFactor, dirtyRegion, runtimetime);
            }
        }
    }

    /**
     * Appends without a duplicate check. The bounds only ever grow here, so adding never shrinks
     * them.
     */
    public void addWire(Wire wire) {
        wires.add(wire);
        calculateBounds(wire.getBounds());
    }

    /**
     * Removing can leave the old bounds larger than needed, so they are rebuilt from scratch with
     * the page size always included.
     */
    public void removeWire(Wire wire) {
        wires.remove(wire);
        bounds = calculateSmallestRectangle(true);
    }

    public List<Wire> getWires() {
        return wires;
    }

    /**
     * Returns the first wire whose reference name equals the argument exactly, case-sensitively.
     * It returns null when none match. The loop stops as soon as wire stays non-null after a
     * match.
     */
    public Wire getWire(String referenceName) {
        Wire wire = null;
        Iterator<Wire> wiresIterator = wires.iterator();
        while (wiresIterator.hasNext() && wire == null) {
            wire = wiresIterator.next();
            if (!referenceName.equals(wire.getReferenceName())) {
                wire = null;
            }
        }

        return wire;
    }

    /**
     * Removes every given wire, then recomputes the bounds once for the whole batch rather than
     * once per wire.
     */
    public void removeWires(List wires) {
        removeWiresWithoutBoundsCalculation(wires);
        bounds = calculateSmallestRectangle(true);
    }

    /**
     * Leaves the bounds untouched, so a caller that removes several kinds of element can
     * recalculate once at the end, as removeAll does.
     */
    public void removeWiresWithoutBoundsCalculation(List wires) {
        this.wires.removeAll(wires);
    }

    /**
     * Goes through addWire for each element, so the bounds may be widened once per wire; any
     * non-Wire element fails the cast.
     */
    public void addWires(List wires) {
        for (Object wire1 : wires) {
            Wire wire = (Wire) wire1;
            addWire(wire);
        }
    }

    public void addLabel(Label label) {
        labels.add(label);
        calculateBounds(label.getBounds());
    }

    public void removeLabel(Label label) {
        labels.remove(label);
        bounds = calculateSmallestRectangle(true);
    }

    /**
     * Each label is added through addLabel, so the bounds grow to cover each one in turn.
     */
    public void addLabels(List labels) {
        for (Object label1 : labels) {
            Label label = (Label) label1;
            addLabel(label);
        }
    }

    private void removeLabelsWithoutBoundsCalculation(List labels) {
        this.labels.removeAll(labels);
    }

    public List<Label> getLabels() {
        return labels;
    }

    /**
     * Exact, case-sensitive match on the reference name; it returns the first match, or null.
     */
    public Label getLabel(String referenceName) {
        Label label = null;
        Iterator<Label> labelsIterator = labels.iterator();
        while (labelsIterator.hasNext() && label == null) {
            label = labelsIterator.next();
            if (!referenceName.equals(label.getReferenceName())) {
                label = null;
            }
        }

        return label;
    }

    /**
     * A multiblock goes into both lists, which keeps multiblocks a subset of microblocks for the
     * remove methods and for visitElementsAndMultiblocks.
     */
    public void addMicroblock(Microblock microblock) {
        microblocks.add(microblock);
        if (microblock.isMultiblock()) {
            multiblocks.add((Multiblock) microblock);
        }
        calculateBounds(microblock.getBounds());
    }

    public void addMicroblocks(List microblocks) {
        for (Object microblock : microblocks) {
            addMicroblock((Microblock) microblock);
        }
    }

    /**
     * Delegates the removal, so a null microblock only triggers the bounds recalculation.
     */
    public void removeMicroblock(Microblock microblock) {
        removeMicroblockWithoutBoundsCalculation(microblock);
        bounds = calculateSmallestRectangle(true);
    }

    /**
     * A multiblock has to leave both lists, or the nested traversal would still descend into it
     * after removal.
     */
    private void removeMicroblockWithoutBoundsCalculation(Microblock microblock) {
        if (microblock == null) {
            return;     // nothing to remove
        }
        microblocks.remove(microblock);
        if (microblock.isMultiblock()) {
            multiblocks.remove(microblock);
        }
    }

    public void removeMicroblocks(List microblocks) {
        removeMicroblocksWithoutBoundsCalculation(microblocks);
        bounds = calculateSmallestRectangle(true);
    }

    /**
     * Removing from multiblocks with the full microblock list works because every multiblock is
     * also a microblock; non-multiblocks simply have no match there.
     */
    public void removeMicroblocksWithoutBoundsCalculation(List microblocks) {
        multiblocks.removeAll(microblocks);
        this.microblocks.removeAll(microblocks);
    }

    public List<Microblock> getMicroblocks() {
        return microblocks;
    }

    /**
     * Unlike getMicroblocks, this includes blocks nested at any depth inside multiblocks.
     */
    public List<Microblock> getMicroblocksAsFlatList() {
        return getAllMicroblocks(microblocks);
    }

    /**
     * Depth-first and pre-order: each multiblock comes just before its own nested blocks. For
     * example, top-level [A, M, B], where M holds [C, N] and N holds [D], gives [A, M, C, N, D,
     * B].
     */
    private List<Microblock> getAllMicroblocks(List<Microblock> microblocks) {
        List<Microblock> allMicroblocks = new ArrayList<Microblock>();
        for (Microblock microblock : microblocks) {
            allMicroblocks.add(microblock);

            if (microblock.isMultiblock()) {
                allMicroblocks.addAll(getAllMicroblocks(((Multiblock) microblock).getLogicBlock().getLogicList().getMicroblocks()));
            }
        }

        return allMicroblocks;
    }


    /**
     * Figures go into the reorderable list in insertion order, which is also the order
     * paintFigures draws them in.
     */
    public void addFigure(Figure figure) {
        figures.add(figure);
        calculateBounds(figure.getBounds());
    }

    public void removeFigure(Figure figure) {
        figures.remove(figure);
        bounds = calculateSmallestRectangle(true);
    }

    public List<Figure> getFigures() {
        return figures;
    }

    /**
     * Walks the figures in their current order and returns the first exact name match, or null.
     */
    public Figure getFigure(String referenceName) {
        Figure figure = null;
        Iterator<Figure> figuresIterator = figures.iterator();
        while (figuresIterator.hasNext() && figure == null) {
            figure = figuresIterator.next();
            if (!referenceName.equals(figure.getReferenceName())) {
                figure = null;
            }
        }

        return figure;
    }

    /**
     * Batch removal with a single bounds recalculation at the end.
     */
    public void removeFigures(List figures) {
        removeFiguresWithoutBoundsCalculation(figures);
        bounds = calculateSmallestRectangle(true);
    }

    public void removeFiguresWithoutBoundsCalculation(List figures) {
        this.figures.removeAll(figures);
    }

    public void addFigures(List figures) {
        for (Object figure : figures) {
            addFigure((Figure) figure);
        }
    }

    /**
     * Empties all five lists, including multiblocks, so the multiblock subset stays consistent.
     */
    public void clear() {
        microblocks.clear();
        multiblocks.clear();
        wires.clear();
        labels.clear();
        figures.clear();
    }

    /**
     * Removes every kind of element held by the other list, then recomputes the bounds once
     * instead of after each removal.
     */
    public void removeAll(LogicList logicList) {
        removeMicroblocksWithoutBoundsCalculation(logicList.getMicroblocks());
        removeWiresWithoutBoundsCalculation(logicList.getWires());
        removeFiguresWithoutBoundsCalculation(logicList.getFigures());
        removeLabelsWithoutBoundsCalculation(logicList.getLabels());
        bounds = calculateSmallestRectangle(true);
    }

    /**
     * Adds in the order microblocks, wires, figures, labels, each through its single-element add,
     * so the bounds grow as they go.
     */
    public void addAll(LogicList sourceLogicList) {
        addMicroblocks(sourceLogicList.getMicroblocks());
        addWires(sourceLogicList.getWires());
        addFigures(sourceLogicList.getFigures());
        addLabels(sourceLogicList.getLabels());
    }


    /**
     * Multiblocks are not checked separately, because each one is also in the microblock list.
     */
    public boolean isEmpty() {
        return wires.isEmpty() && microblocks.isEmpty() && figures.isEmpty() && labels.isEmpty();
    }

    /**
     * Searches the flattened tree, so nested blocks are found too, and matches names without
     * regard to case. The lowercase step does not change the result, because equalsIgnoreCase
     * ignores case anyway. A null name returns null straight away.
     */
    public Microblock getMicroblock(String referenceName) {
        if (referenceName == null) {
            return null;
        }
        referenceName = referenceName.toLowerCase();
        Microblock microblock = null;
        Iterator<Microblock> microblocksIterator = getMicroblocksAsFlatList().iterator();
        while (microblocksIterator.hasNext() && microblock == null) {
            microblock = microblocksIterator.next();
            if (!referenceName.equalsIgnoreCase(microblock.getReferenceName())) {
                microblock = null;
            }
        }

        return microblock;
    }

    /**
     * Writes the new values into the existing bounds object, so anyone holding the rectangle from
     * getBounds sees the update.
     */
    public void recalcuateBounds() {
        Rectangle newBounds = calculateSmallestRectangle(true);
        bounds.setRect(newBounds);
    }

    /**
     * Only grows the bounds. If the new rectangle already lies inside the current bounds, nothing
     * changes; otherwise the bounds become a new rectangle sized to hold both.
     */
    private void calculateBounds(Rectangle bounds) {
        if (!this.bounds.contains(bounds)) {
            SmallestRectangle smallestRectangle = new SmallestRectangle();
            smallestRectangle.sizeToAccomodate(this.bounds);
            smallestRectangle.sizeToAccomodate(bounds);
            this.bounds = smallestRectangle.getRectangle();
        }
    }


    /**
     * With alwaysIncludePageSize, the points (0, 0) and (1000, 1000) are taken in first, so the
     * result covers at least the page even when the list is empty.
     */
    public Rectangle calculateSmallestRectangle(boolean alwaysIncludePageSize) {
        final SmallestRectangle smallestRectangle = new SmallestRectangle();

        if (alwaysIncludePageSize) {
            smallestRectangle.sizeToAccomodate(new Point(0, 0));
            smallestRectangle.sizeToAccomodate(pageSize.width, pageSize.height);
        }

        // 15: microblocks, labels, wires and figures
        visitElements(15,
                new LogicListVisitor() {
                    public void visitingMicroblock(Microblock microblock) {
                        smallestRectangle.sizeToAccomodate(microblock.getBounds());
                    }

                    public void visitingWire(Wire wire) {
                        smallestRectangle.sizeToAccomodate(wire.getBounds());
                    }

                    public void visitingLabel(Label label) {
                        smallestRectangle.sizeToAccomodate(label.getBounds());
                    }

                    public void visitingFigure(Figure figure) {
                        smallestRectangle.sizeToAccomodate(figure.getBounds());
                    }
                });

        Rectangle rectangle = smallestRectangle.getRectangle();
        // A null result is replaced by a 10 x 10 rectangle at the origin, so callers always get a
        // rectangle back.
        if (rectangle == null) {
            rectangle = new Rectangle(0, 0, 10, 10);
        }
        return rectangle;
    }

    /**
     * Returns the live field, not a copy; a caller that changes it changes this list's bounds.
     */
    public Rectangle getBounds() {
        return bounds;
    }

    // visitWhat bits: 8 figures, 4 wires, 2 labels, 1 microblocks
    public void visitElements(int visitWhat, LogicListVisitor logicListVisitor) {
        Microblock microblock;
        Wire wire;
        Label label;
        Figure figure;

        if ((visitWhat & 8) != 0) {
            Iterator iterator = figures.iterator();
            while (iterator.hasNext()) {
                figure = (Figure) iterator.next();
                logicListVisitor.visitingFigure(figure);
            }
        }

        if ((visitWhat & 4) != 0) {
            Iterator iterator = wires.iterator();
            while (iterator.hasNext()) {
                wire = (Wire) iterator.next();
                logicListVisitor.visitingWire(wire);
            }
        }

        if ((visitWhat & 2) != 0) {
            Iterator iterator = labels.iterator();
            while (iterator.hasNext()) {
                label = (Label) iterator.next();
                logicListVisitor.visitingLabel(label);
            }
        }

        if ((visitWhat & 1) != 0) {
            Iterator iterator = microblocks.iterator();
            while (iterator.hasNext()) {
                microblock = (Microblock) iterator.next();
                logicListVisitor.visitingMicroblock(microblock);
            }
        }
    }

    /**
     * Same bit mask and order as visitElements, but each callback also receives this list. Adding
     * bit 0x10, as in 31 = 0x10 | 15, makes the walk descend into nested lists.
     */
    public void visitElementsAndMultiblocks(int visitWhat, LogicListVisitorWithMultiblocks logicListVisitor) {
        Microblock microblock;
        Wire wire;
        Label label;
        Figure figure;

        if ((visitWhat & 8) != 0) {
            Iterator iterator = figures.iterator();
            while (iterator.hasNext()) {
                figure = (Figure) iterator.next();
                logicListVisitor.visitingFigure(this, figure);
            }
        }

        if ((visitWhat & 4) != 0) {
            Iterator iterator = wires.iterator();
            while (iterator.hasNext()) {
                wire = (Wire) iterator.next();
                logicListVisitor.visitingWire(this, wire);
            }
        }

        if ((visitWhat & 2) != 0) {
            Iterator iterator = labels.iterator();
            while (iterator.hasNext()) {
                label = (Label) iterator.next();
                logicListVisitor.visitingLabel(this, label);
            }
        }

        if ((visitWhat & 1) != 0) {
            Iterator iterator = microblocks.iterator();
            while (iterator.hasNext()) {
                microblock = (Microblock) iterator.next();
                logicListVisitor.visitingMicroblock(this, microblock);
            }
        }

        // 0x10: descend into the logic lists of multiblocks
        if ((visitWhat & 0x10) != 0) {
            // Recursion happens after this list's own elements and passes the same mask down, so
            // the walk is depth-first through every level of nesting. Multiblocks have already
            // been reported as microblocks under bit 1.
            Iterator<Multiblock> multiblockIterator = multiblocks.iterator();
            while(multiblockIterator.hasNext()) {
                Multiblock multiblock = multiblockIterator.next();
                multiblock.getLogicBlock().getLogicList().visitElementsAndMultiblocks(visitWhat, logicListVisitor);
            }
        }
    }

    /**
     * keepVisiting is checked before each element. Once it returns false the current loop stops,
     * and later loops also stop before their first element as long as it stays false, so at most
     * the element just visited is handled after cancellation.
     */
    public void visitElementsCancelable(int visitWhat, LogicListVisitorCancelable logicListVisitor) {
        Microblock microblock;
        Wire wire;
        Label label;
        Figure figure;

        if ((visitWhat & 8) != 0) {
            Iterator iterator = figures.iterator();
            while (iterator.hasNext() && logicListVisitor.keepVisiting()) {
                figure = (Figure) iterator.next();
                logicListVisitor.visitingFigure(figure);
            }
        }

        if ((visitWhat & 4) != 0) {
            Iterator iterator = wires.iterator();
            while (iterator.hasNext() && logicListVisitor.keepVisiting()) {
                wire = (Wire) iterator.next();
                logicListVisitor.visitingWire(wire);
            }
        }

        if ((visitWhat & 2) != 0) {
            Iterator iterator = labels.iterator();
            while (iterator.hasNext() && logicListVisitor.keepVisiting()) {
                label = (Label) iterator.next();
                logicListVisitor.visitingLabel(label);
            }
        }

        if ((visitWhat & 1) != 0) {
            Iterator iterator = microblocks.iterator();
            while (iterator.hasNext() && logicListVisitor.keepVisiting()) {
                microblock = (Microblock) iterator.next();
                logicListVisitor.visitingMicroblock(microblock);
            }
        }
    }

    /**
     * Checks only the top-level list; a block nested inside a multiblock is not reported.
     */
    public boolean contains(Microblock microblock) {
        return microblocks.contains(microblock);
    }

    public boolean contains(Figure figure) {
        return figures.contains(figure);
    }

    /**
     * Unlike isEmpty, figures are ignored here, so a list holding only figures counts as having no
     * logic items.
     */
    public boolean containsNoLogicItems() {
        return microblocks.size() == 0 && labels.size() == 0 && wires.size() == 0;
    }

    public List<Multiblock> getMultiblocks() {
        return multiblocks;
    }

    public boolean contains(Label label) {
        return labels.contains(label);
    }

    public boolean contains(Wire wire) {
        return wires.contains(wire);
    }

    /**
     * Reports freshly computed bounds, not the stored field, written as corner coordinates plus
     * size. For example, x=0, y=0, w=1000, h=1000 prints as (0, 0, 1000, 1000) [w=1000, h=1000].
     */
    public String getDebugInfo() {
        StringBuilder stringBuilder = new StringBuilder();
        Rectangle bounds = calculateSmallestRectangle(true);
        if (bounds == null) {
            bounds = new Rectangle();
        }
        stringBuilder.append("Bounds: (").append(bounds.x).append(", ").append(bounds.y).append(", ").
                append(bounds.x + bounds.width).append(", ").append(bounds.y + bounds.height).append(") [w=").
                append(bounds.width).append(", h=").append(bounds.height).append("]\n");
        stringBuilder.append("# Microblocks: ").append(microblocks.size()).append("\n");
        stringBuilder.append("# Wires: ").append(wires.size()).append("\n");
        stringBuilder.append("# Labels: ").append(labels.size()).append("\n");
        stringBuilder.append("# Figures: ").append(figures.size()).append("\n");

        return stringBuilder.toString();
    }

    /**
     * Element counts only, without the bounds that getDebugInfo adds.
     */
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("Microblocks: ").append(getMicroblocks().size());
        stringBuilder.append("\nWires: ").append(getWires().size());
        stringBuilder.append("\nLabels: ").append(getLabels().size());
        stringBuilder.append("\nFigures: ").append(getFigures().size());

        return stringBuilder.toString();
    }

    /**
     * Hands each of this list's element lists to the destination's add methods, so the destination
     * applies its own bounds handling.
     */
    public void copyTo(LogicList destinationList) {
        destinationList.addMicroblocks(getMicroblocks());
        destinationList.addWires(getWires());
        destinationList.addFigures(getFigures());
        destinationList.addLabels(getLabels());
    }

    /**
     * Multiblocks are counted once, through the microblock list.
     */
    public int size() {
        return wires.size() + labels.size() + microblocks.size() + figures.size();
    }

    /**
     * The first matching type test wins, in the order Wire, Label, Microblock, Figure; any other
     * object gives false.
     */
    public boolean contains(Object object) {
        if (object instanceof Wire) {
            return contains((Wire) object);
        } else if (object instanceof Label) {
            return contains((Label) object);
        } else if (object instanceof Microblock) {
            return contains((Microblock) object);
        } else if (object instanceof Figure) {
            return contains((Figure) object);
        } else {
            return false;
        }
    }

    /**
     * Microblocks are emitted in the parent's edit order, followed by wires, labels and figures in
     * list order. Each element writes its code straight to the interaction. The local buffer only
     * gathers one newline per non-empty group and is handed over after all of them.
     */
    public void generateTestSetupCode(String testFoundationName, String logicBlockName, TestSetupGenerator.GeneratorInteraction interaction, LogicBlock parentLogicBlock) {
        StringBuffer buffer = new StringBuffer();
        List<Microblock> microblockListInEditOrder = generateMicroblocksInEditOrder(parentLogicBlock);
        generateCode(testFoundationName, microblockListInEditOrder, buffer, logicBlockName, interaction, parentLogicBlock);
        generateCode(testFoundationName, getWires(), buffer, logicBlockName, interaction, parentLogicBlock);
        generateCode(testFoundationName, getLabels(), buffer, logicBlockName, interaction, parentLogicBlock);
        generateCode(testFoundationName, getFigures(), buffer, logicBlockName, interaction, parentLogicBlock);

        interaction.addString(buffer.toString());
    }

    /**
     * Keeps only those blocks from the parent's edit order that are top-level members of this
     * list. Blocks missing from the edit order produce no setup code.
     */
    private List<Microblock> generateMicroblocksInEditOrder(LogicBlock parentLogicBlock) {
        List<Microblock> resultingMicroblocks = new ArrayList<Microblock>();
        Iterator<Microblock> iterator = parentLogicBlock.getEditOrder().iterator();
        while (iterator.hasNext()) {
            Microblock microblock = iterator.next();
            if (contains(microblock)) {
                resultingMicroblocks.add(microblock);
            }
        }

        return resultingMicroblocks;
    }

    /**
     * Every element must implement TestSetupGenerator, or the cast fails. The newline is added
     * only when the group had at least one element, so empty groups leave no blank line.
     */
    private void generateCode(String testFoundationName, List testSetupGenerators, StringBuffer buffer,
                              String logicBlockName, TestSetupGenerator.GeneratorInteraction interaction,
                              LogicBlock parentLogicBlock) {
        Iterator iterator = testSetupGenerators.iterator();
        boolean addedAnything = false;
        while (iterator.hasNext()) {
            TestSetupGenerator testGenerator = (TestSetupGenerator) iterator.next();
            testGenerator.generateTestSetupCode(testFoundationName, logicBlockName, interaction, parentLogicBlock);
            addedAnything = true;
        }

        if (addedAnything) {
            buffer.append("\n");
        }
    }

    /**
     * Matches on unique ID among top-level microblocks only, unlike the name lookup, which also
     * searches nested blocks. Returns null when no ID matches.
     */
    public Microblock getMicroblock(long unqiueID) {
        for(Microblock microblock : microblocks){
            if (microblock.getUniqueID() == unqiueID) {
                return microblock;
            }
        }

        return null;
    }
}
