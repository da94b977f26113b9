package com.callazo.logicbuilder.foundation.services;

import com.callazo.logicbuilder.foundation.choice.ChoiceLord;

/**
 * Makes the editors of a library's choice lists.
 */
public class ChoiceService {

    public ChoiceEditor createChoiceEditor(ChoiceLord choiceLord) {
        return new ChoiceEditor(choiceLord);
    }
}
