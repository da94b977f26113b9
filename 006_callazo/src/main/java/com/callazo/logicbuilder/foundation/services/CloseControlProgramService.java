package com.callazo.logicbuilder.foundation.services;

import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.serialize.FileAndFormat;

/**
 * Closes open control programs, asking whether changes are saved first. The logic builder's
 * window, which offers the service, is not part of this build.
 */
public interface CloseControlProgramService {

    /** Asked about one program being closed. */
    interface CloseInteraction {
        /** @return the user's answer to whether the program's changes are saved first */
        int promptToSaveControlProgram(ControlProgram controlProgram, boolean moreControlProgramsExistToClose);

        void notifyFileSaved(ControlProgram controlProgram, FileAndFormat fileAndFormat);

        /** @return the name saved files are stamped as last edited by */
        String getLastEditedBy();
    }

    /** Asked about the programs being closed together. */
    interface CloseAllInteraction {
        CloseInteraction getCloseInteraction();

        FileSerializationService.SerializeOutUnknownInteraction getSerializeOutInteraction(ControlProgram controlProgram);
    }

    void close(ControlProgram controlProgram, CloseInteraction closeInteraction, FileSerializationService.SerializeOutUnknownInteraction serializeOutInteraction, Modifiable modifiable);

    void closeAll(CloseAllInteraction closeAllInteraction, Modifiable modifiable);
}
