package com.callazo.logicbuilder.foundation.services.utils;

import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps microblocks of a restriction level the application doesn't support (for example LevelC
 * without its licence feature) from being carried out of a program.
 */
public class MicroblockRestrictionStrategy {
    private final Foundation.ApplicationContext applicationContext;

    public MicroblockRestrictionStrategy(Foundation.ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    /** Removes the top-level microblocks of the list whose restriction level is not supported. */
    public void removeRestrictedMicroblocks(LogicList logicList, ControlProgram controlProgram) {
        List<Microblock> restricted = new ArrayList<Microblock>();
        for (Microblock microblock : logicList.getMicroblocks()) {
            MicroblockDefinition definition = microblock.getMicroblockDefinition();
            if (definition != null && definition.getRestrictionLevel() != null && !applicationContext.supports(definition.getRestrictionLevel()))
                restricted.add(microblock);
        }
        if (!restricted.isEmpty())
            logicList.removeMicroblocks(restricted);
    }
}
