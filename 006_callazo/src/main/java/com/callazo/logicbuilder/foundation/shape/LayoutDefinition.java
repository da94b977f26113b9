package com.callazo.logicbuilder.foundation.shape;

import com.callazo.green.common.foundation.glyph.GlyphLord;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinitionInstance;
import com.callazo.logicbuilder.foundation.microblock.PaintWhat;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * How a microblock's shape is laid out and drawn.
 */
public interface LayoutDefinition {

    /**
     * @return the color the shape's body is filled with.
     */
    Color getBaseColor();

    /**
     * Lays the shape out for the microblock the assistant is for, in the value set: its
     * receptacles and where they are.
     */
    ShapeInformation generate(MicroblockDefinitionInstance.MicroblockGeneratorAssistant generatorAssistant, ValueSetIdentifier valueSetIdentifier);

    /** Draws the microblock in the shape laid out for it. */
    void paint(Graphics2D graphics, Microblock microblock, ShapeInformation shapeInformation, ValueSetIdentifier valueSetIdentifier,
               Evaluator currentEvaluator, GlyphLord glyphLord, PaintWhat paintWhat);
}
