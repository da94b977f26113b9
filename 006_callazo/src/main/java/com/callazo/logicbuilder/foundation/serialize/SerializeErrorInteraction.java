package com.callazo.logicbuilder.foundation.serialize;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;

/**
 * Where reading, writing or compiling a control program reports its errors.
 */
public interface SerializeErrorInteraction {

    /**
     * @return the language error messages are made in.
     */
    LanguageInfo getLanguageInfo();

    void reportSerializationError(ErrorHolder errorHolder);

    /**
     * Told before a program is read or written; the text names what is read or written.
     */
    void notifySerializationStarted(String informationAboutSerialization);

    /**
     * Told when reading or writing is over; the program is null when it failed.
     */
    void notifySerializationComplete(ControlProgram controlProgram);

    /**
     * @return an error reported before with this id (see ErrorHolder.getErrorId), or null.
     */
    ErrorHolder getErrorHolder(String errorId);
}
