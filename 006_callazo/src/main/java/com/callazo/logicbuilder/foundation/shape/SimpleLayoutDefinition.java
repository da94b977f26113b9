package com.callazo.logicbuilder.foundation.shape;

import com.callazo.green.common.foundation.glyph.GlyphLord;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinitionInstance;
import com.callazo.logicbuilder.foundation.microblock.PaintWhat;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * The plain layout of a microblock: a box filled with its base color, the receptacles its
 * definition lays out down its sides.
 */
public class SimpleLayoutDefinition implements LayoutDefinition {
    private Color baseColor;

    public SimpleLayoutDefinition(Color baseColor) {
        this.baseColor = baseColor;
    }

    public Color getBaseColor() {
        return baseColor;
    }

    public void setBaseColor(Color baseColor) {
        this.baseColor = baseColor;
    }

    /** The microblock's receptacles as its definition lays them out, in this layout. */
    public ShapeInformation generate(MicroblockDefinitionInstance.MicroblockGeneratorAssistant generatorAssistant, ValueSetIdentifier valueSetIdentifier) {
        ShapeInformation shapeInformation = new ShapeInformation(this);
        generatorAssistant.layOutReceptacles(shapeInformation.getInputReceptacles(), shapeInformation.getOutputReceptacles());
        return shapeInformation;
    }

    /** The box, the reference name and the receptacles, as a microblock draws itself. */
    public void paint(Graphics2D graphics, Microblock microblock, ShapeInformation shapeInformation, ValueSetIdentifier valueSetIdentifier,
                      Evaluator currentEvaluator, GlyphLord glyphLord, PaintWhat paintWhat) {
        microblock.paint(graphics, 1f, null, valueSetIdentifier);
    }
}
