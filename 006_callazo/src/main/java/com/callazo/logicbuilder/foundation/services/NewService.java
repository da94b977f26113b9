/*
 * Creates a new control program for a language, gives it the permissions marker and the format
 * version of the default serializer, then adds it to the lord and tells the lord it opened. A
 * second entry point does the same and then sets a title.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.permissions.Marker;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.foundation.Foundation;

/**
 * Creates new, empty control programs, kept by the lord as open programs.
 */
public class NewService {
    private final ControlProgramLord controlProgramLord;
    private final Foundation.SerializerVersion defaultSerializerVersion;

    public NewService(ControlProgramLord controlProgramLord, Foundation.SerializerVersion defaultSerializerVersion) {
        this.controlProgramLord = controlProgramLord;
        this.defaultSerializerVersion = defaultSerializerVersion;
    }

    /**
     * @param interactive unused: creating a program asks nobody anything
     * @param marker      the permissions marker the program starts with
     */
    public ControlProgram createNewControlProgram(LanguageLocaleCorrelator languageLocaleCorrelator, LanguageInfo languageInfo, boolean interactive, Marker marker) {
        ControlProgram controlProgram = new ControlProgram(controlProgramLord, languageLocaleCorrelator, languageInfo);
        controlProgram.setMarker(marker);
        // Every new program gets the format version of the serializer version given when this
        // service was built, not one chosen per call.
        controlProgram.setFormatVersion(defaultSerializerVersion.getFormatVersion());
        // The program is added to the lord's programs before the lord is told it opened, so at
        // that notice it already stands among them.
        controlProgramLord.addControlProgram(controlProgram);
        controlProgramLord.notifyControlProgramOpened(controlProgram);
        return controlProgram;
    }

    /** A new program of the title. */
    public ControlProgram createNewControlProgram(String title, LanguageLocaleCorrelator languageLocaleCorrelator, LanguageInfo languageInfo, boolean interactive, Marker marker) {
        // The title is set only after the program has been added and announced as opened.
        ControlProgram controlProgram = createNewControlProgram(languageLocaleCorrelator, languageInfo, interactive, marker);
        controlProgram.setTitle(title);
        return controlProgram;
    }
}
