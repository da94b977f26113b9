package com.callazo.logicbuilder.userinterface.graphical.palette.restrictor;

import com.callazo.logicbuilder.foundation.microblock.RestrictionLevel;

/**
 * Decides which palette sections and entries the user may not use.
 */
public interface PaletteItemRestrictor {

    /**
     * @return true when things of this restriction level are withheld from the user.
     */
    boolean isRestricted(RestrictionLevel restrictionLevel);
}
