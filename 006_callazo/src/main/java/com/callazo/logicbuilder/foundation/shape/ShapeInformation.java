package com.callazo.logicbuilder.foundation.shape;

import com.callazo.logicbuilder.foundation.microblock.Receptacle;

import java.util.ArrayList;
import java.util.List;

/**
 * The shape a microblock is drawn with: the layout it was made from, and the receptacles it lays
 * out.
 */
public class ShapeInformation {
    private final LayoutDefinition definition;
    private final List<Receptacle> inputReceptacles = new ArrayList<Receptacle>();
    private final List<Receptacle> outputReceptacles = new ArrayList<Receptacle>();

    public ShapeInformation(LayoutDefinition definition) {
        this.definition = definition;
    }

    public LayoutDefinition getDefinition() {
        return definition;
    }

    public List<Receptacle> getInputReceptacles() {
        return inputReceptacles;
    }

    public List<Receptacle> getOutputReceptacles() {
        return outputReceptacles;
    }
}
