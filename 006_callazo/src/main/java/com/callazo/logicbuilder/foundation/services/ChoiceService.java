/*
 * Builds the editors for a library's choice lists. Each call returns a new editor around the lord
 * it is given, and the service itself keeps no state.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.choice.ChoicesFilterLord;

/**
 * Makes the editors of a library's choice lists.
 */
public class ChoiceService {

    public ChoiceEditor createChoiceEditor(ChoiceLord choiceLord) {
        return new ChoiceEditor(choiceLord);
    }

    public ChoicesFilterEditor createChoicesFilterEditor(ChoiceLord choiceLord, ChoicesFilterLord choicesFilterLord, LanguageInfo languageInfo) {
        // The editor starts with no filters of its own and hands them to this lord only when it is
        // saved.
        return new ChoicesFilterEditor(choicesFilterLord);
    }
}
