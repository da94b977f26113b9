package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.green.common.foundation.glyph.GlyphSet;
import com.callazo.logicbuilder.foundation.Type;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.shape.skins.MicroblockReceptacleSkin;

import java.awt.Color;

/**
 * Defines a microblock receptacle on the IO point of a multiblock.  These receptacles always only have one index.
 */
public class MultiblockIOPointReceptacleDefinition extends ReceptacleDefinition {

    public MultiblockIOPointReceptacleDefinition( boolean input, int minimumIndex, String name, String description, Type type, Color textColor, Color baseColor, boolean showName, 
        GlyphSet glyphSet, MicroblockReceptacleSkin skin, Path conditionalPath, String conditionalValue ) {

        // minimumIndex is passed for both index arguments, so the receptacle always spans exactly
        // one index.
        super( input, minimumIndex, minimumIndex, name, description, type, textColor, baseColor, showName, glyphSet, skin, conditionalPath, conditionalValue );
    }

    /**
     * Constructs a point identical to the supplied definition.
     *
     * @param definition  the definition to use as a template.
     */
    public MultiblockIOPointReceptacleDefinition( ReceptacleDefinition definition ) {
        // The template's minimum index is used for both index arguments, so a template with a
        // wider index range is narrowed to its minimum index alone.
        super( definition.isInput(), definition.getMinimumIndex(), definition.getMinimumIndex(), definition.getName(), definition.getDescription(),
            definition.getType(), definition.getTextColor(), definition.getBaseColor(), definition.showName(), definition.getGlyphSet(),
            definition.getSkin(), definition.getConditionalPath(), definition.getConditionalValue() );

    }
}
