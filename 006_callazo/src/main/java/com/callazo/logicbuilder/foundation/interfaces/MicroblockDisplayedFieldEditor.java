package com.callazo.logicbuilder.foundation.interfaces;

import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;

/**
 * The property page editor of a microblock: its properties and its reference name.
 */
public interface MicroblockDisplayedFieldEditor extends PropertyDisplayedFieldEditor {

    String getReferenceName();

    /**
     * Renames the microblock (as the user does).
     *
     * @return the error that refuses the name, or null when it was set
     */
    DisplayedFieldError setReferenceName(String newReferenceName);

    /**
     * Checks the reference name against the rest of the program (for example against the names
     * of the other microblocks).
     *
     * @return the error, or null when there is none
     */
    DisplayedFieldError validateGlobalReferenceName();
}
