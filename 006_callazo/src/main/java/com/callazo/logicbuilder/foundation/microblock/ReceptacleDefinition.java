/*
 * Holds what one receptacle of a microblock definition is, as an immutable value. Every field is
 * final, set once by the constructor and only read afterwards. The class adds no behaviour beyond
 * a readable toString.
 */
package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.green.common.foundation.glyph.GlyphSet;
import com.callazo.logicbuilder.foundation.Type;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.shape.skins.MicroblockReceptacleSkin;

import java.awt.Color;

/**
 * What a receptacle of a microblock definition is: input or output, its place among the
 * receptacles, its name, the kind of value, how it is drawn, and the property condition under
 * which it is shown (if any).
 */
public class ReceptacleDefinition {
    private final boolean input;
    /**
     * With maximumIndex, gives the range of places this receptacle may take among its microblock's
     * receptacles; both bounds are stored as given.
     */
    private final int minimumIndex;
    private final int maximumIndex;
    private final String name;
    private final String description;
    private final Type type;
    private final Color textColor;
    private final Color baseColor;
    private final boolean showName;
    private final GlyphSet glyphSet;
    private final MicroblockReceptacleSkin skin;
    /**
     * Paired with conditionalValue to give the property condition under which the receptacle is
     * shown; either may be null, and both are kept exactly as passed.
     */
    private final Path conditionalPath;
    private final String conditionalValue;

    public ReceptacleDefinition(boolean input, int minimumIndex, int maximumIndex, String name, String description, Type type,
                                Color textColor, Color baseColor, boolean showName, GlyphSet glyphSet, MicroblockReceptacleSkin skin,
                                Path conditionalPath, String conditionalValue) {
        this.input = input;
        this.minimumIndex = minimumIndex;
        this.maximumIndex = maximumIndex;
        this.name = name;
        this.description = description;
        this.type = type;
        this.textColor = textColor;
        this.baseColor = baseColor;
        this.showName = showName;
        this.glyphSet = glyphSet;
        this.skin = skin;
        this.conditionalPath = conditionalPath;
        this.conditionalValue = conditionalValue;
    }

    public boolean isInput() {
        return input;
    }

    public int getMinimumIndex() {
        return minimumIndex;
    }

    public int getMaximumIndex() {
        return maximumIndex;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Type getType() {
        return type;
    }

    public Color getTextColor() {
        return textColor;
    }

    public Color getBaseColor() {
        return baseColor;
    }

    /**
     * A plain getter for the showName flag, named without the usual "is" or "get" prefix.
     */
    public boolean showName() {
        return showName;
    }

    public GlyphSet getGlyphSet() {
        return glyphSet;
    }

    public MicroblockReceptacleSkin getSkin() {
        return skin;
    }

    public Path getConditionalPath() {
        return conditionalPath;
    }

    public String getConditionalValue() {
        return conditionalValue;
    }

    /**
     * Example: an input named "in" with indices 0 and 3 gives "Input receptacle 'in' (0-3)". A
     * null name prints as 'null'.
     */
    public String toString() {
        return (input ? "Input" : "Output") + " receptacle '" + name + "' (" + minimumIndex + "-" + maximumIndex + ")";
    }
}
