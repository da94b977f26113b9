/*
 * Implements SerializeErrorInteraction by appending each reported error to one ErrorList, in
 * report order; the start and completion notices do nothing. hasFatalErrors and getErrorHolder
 * read that list, so they see only errors reported before the call.
 */
package com.callazo.logicbuilder.foundation.serialize;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorList;

/**
 * Collects the errors of reading or writing a program, in the order they were reported.
 */
public class BasicSerializeErrorInteraction implements SerializeErrorInteraction {
    private final LanguageInfo languageInfo;
    /**
     * getErrors returns this list itself, so callers that change it change what this object
     * reports.
     */
    private final ErrorList errors = new ErrorList();

    public BasicSerializeErrorInteraction(LanguageInfo languageInfo) {
        this.languageInfo = languageInfo;
    }

    public LanguageInfo getLanguageInfo() {
        return languageInfo;
    }

    public void reportSerializationError(ErrorHolder errorHolder) {
        errors.add(errorHolder);
    }

    public ErrorList getErrors() {
        return errors;
    }

    public boolean hasFatalErrors() {
        return errors.hasFatalErrors();
    }

    public void notifySerializationStarted(String informationAboutSerialization) {
    }

    public void notifySerializationComplete(ControlProgram controlProgram) {
    }

    public ErrorHolder getErrorHolder(String errorId) {
        // When several errors share an id, the first one reported is returned; errorId must not be
        // null, since equals is called on it.
        for (ErrorHolder errorHolder : errors) {
            if (errorId.equals(errorHolder.getErrorId()))
                return errorHolder;
        }
        return null;
    }
}
