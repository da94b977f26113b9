package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.green.common.foundation.glyph.GlyphSet;
import com.callazo.logicbuilder.foundation.Type;
import com.callazo.logicbuilder.foundation.shape.skins.MicroblockReceptacleSkin;

import java.awt.Color;

/**
 * Defines a receptacle displayed on a multiblock's ZN Logic Sheet.  These receptacles always have one index.
 * 
 */
public class MultiblockReceptacleDefinition extends ReceptacleDefinition {

    /**
     * The default text color used on a receptacle.
     */
    public static final Color DEFAULT_RECEPTACLE_TEXT_COLOR = new Color( 190, 150, 255 );

    /**
     * May be null; toString reports that case.
     */
    private MultiblockIOPoint multiblockIOPoint;

    /**
     * Constructs a multiblock receptacle definition.
     *
     * @param input  indicates if this is input receptacle ( if not it is an output receptacle ).
     * @param minimumIndex  the index of this receptacle.
     * @param name  the name of this receptacle.
     * @param type  the type of this receptacle.
     * @param textColor  the text color used by this receptacle.
     * @param baseColor  the background color used by this receptacle.
     * @param glyphSet  the glyph used by this receptacle.
     * @param skin  the skin used by this receptacle.
     * @param multiblockIOPoint  the IO microblock.
     */
    public MultiblockReceptacleDefinition( boolean input, int minimumIndex, String name, Type type, Color textColor, Color baseColor, GlyphSet glyphSet,
        MicroblockReceptacleSkin skin, MultiblockIOPoint multiblockIOPoint ) {

        // minimumIndex fills both index arguments, giving one index. The description is empty, the
        // name is always shown and there is no conditional path or value.
        super( input, minimumIndex, minimumIndex, name, "", type, textColor, baseColor, true, glyphSet, skin, null, null );

        this.multiblockIOPoint = multiblockIOPoint;
    }

    /**
     * Returns the IO point this receptacle is associated with.
     *
     * @return  the IO point this receptacle is associated with.
     */
    public MultiblockIOPoint getMultiblockIOPoint() {
        return multiblockIOPoint;
    }

    public String toString() {
        String superText = super.toString();
        // Handles a receptacle built without an IO point.
        if( multiblockIOPoint == null ) superText = superText + " " + "No IO Microblock.";
        else superText = superText + " " + "IO Microblock: " + multiblockIOPoint.getReferenceName();
        return superText;
    }

}
