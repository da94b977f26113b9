package com.callazo.logicbuilder.foundation.services;

import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.junction.Junction;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.microblock.MultiblockIOPoint;
import com.callazo.logicbuilder.foundation.microblock.MultiblockIOPointReceptacle;
import com.callazo.logicbuilder.foundation.microblock.MultiblockReceptacle;
import com.callazo.logicbuilder.foundation.microblock.MultiblockReceptacleDefinition;
import com.callazo.logicbuilder.foundation.microblock.Receptacle;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The multiblock shape service: a multiblock has a receptacle for each I/O point of its logic, an
 * input for a point that hands a value in (its own receptacle is an output) and an output for one
 * that hands a value out, down the sides of its box from the top point to the bottom one. A
 * receptacle of a point still there is kept with its connections; the connections of the others
 * are broken.
 */
public class MultiblockReceptacleShaper implements MultiblockShapeService {
    /** The distance between the receptacles down each side of the box. */
    private static final int PITCH = 16;
    /** The kind of change told to the program. */
    private static final int SHAPE_CHANGE = 2;

    public void refreshReceptacles(Multiblock multiblock, LogicList logicListContainingMultiblock, Modifiable modifiable, ValueSetIdentifier valueSetIdentifier) {
        List<MultiblockIOPoint> points = new ArrayList<MultiblockIOPoint>();
        for (Microblock microblock : multiblock.getLogicBlock().getLogicList().getMicroblocks()) {
            if (microblock instanceof MultiblockIOPoint)
                points.add((MultiblockIOPoint) microblock);
        }
        points.sort(Comparator.comparingInt((MultiblockIOPoint point) -> point.getLocation().y).thenComparingInt(point -> point.getLocation().x));

        Map<MultiblockIOPoint, MultiblockReceptacle> kept = new HashMap<MultiblockIOPoint, MultiblockReceptacle>();
        List<Receptacle> old = new ArrayList<Receptacle>(multiblock.getInputReceptacles());
        old.addAll(multiblock.getOutputReceptacles());
        for (Receptacle receptacle : old) {
            if (receptacle instanceof MultiblockReceptacle)
                kept.put(((MultiblockReceptacle) receptacle).getMultiblockReceptacleDefinition().getMultiblockIOPoint(), (MultiblockReceptacle) receptacle);
        }

        multiblock.getInputReceptacles().clear();
        multiblock.getOutputReceptacles().clear();
        Rectangle bounds = multiblock.getBounds();
        boolean changed = false;
        for (MultiblockIOPoint point : points) {
            MultiblockIOPointReceptacle inner = point.getMultiblockReceptacle();
            boolean input = !inner.getDefinition().isInput();
            List<Receptacle> side = input ? multiblock.getInputReceptacles() : multiblock.getOutputReceptacles();
            Point location = new Point(input ? bounds.x : bounds.x + bounds.width, bounds.y + PITCH * (side.size() + 1));
            MultiblockReceptacle receptacle = kept.remove(point);
            if (receptacle == null || receptacle.getDefinition().isInput() != input) {
                if (receptacle != null)
                    for (Junction junction : new ArrayList<Junction>(receptacle.getJunctions()))
                        junction.disconnect(receptacle);
                receptacle = new MultiblockReceptacle(multiblock, new MultiblockReceptacleDefinition(input, side.size(), point.getReferenceName(),
                        inner.getDefinition().getType(), MultiblockReceptacleDefinition.DEFAULT_RECEPTACLE_TEXT_COLOR, null, null, null, point), location);
                changed = true;
            } else if (!receptacle.getLocation().equals(location)) {
                receptacle.getLocation().setLocation(location);
                changed = true;
            }
            inner.setMultiblockReceptacle(receptacle);
            side.add(receptacle);
        }
        for (MultiblockReceptacle dropped : kept.values()) {
            for (Junction junction : new ArrayList<Junction>(dropped.getJunctions()))
                junction.disconnect(dropped);
            changed = true;
        }
        if (changed && modifiable != null)
            modifiable.setModified(true, SHAPE_CHANGE);
    }
}
