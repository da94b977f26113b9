package com.callazo.logicbuilder.foundation.services;

import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.microblock.MultiblockDefinition;

/**
 * Adds new, empty multiblock definitions to control programs. The logic builder's window, which
 * offers the service, is not part of this build.
 */
public interface CreateMultiblockService {

    /** @return the definition added to the program, secured (its contents hidden) or not */
    MultiblockDefinition addNewMultiblockDefinition(ControlProgram controlProgram, boolean isSecure);
}
