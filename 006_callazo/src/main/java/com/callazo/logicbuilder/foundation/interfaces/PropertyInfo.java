package com.callazo.logicbuilder.foundation.interfaces;

import com.callazo.logicbuilder.foundation.choice.Choices;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldRule;

/**
 * What is known about one property of a microblock.
 */
public interface PropertyInfo {

    /**
     * @return the rule the property's value follows, or null when there is none.
     */
    DisplayedFieldRule getDisplayedFieldRule();

    /**
     * @return the choices the property's value is picked from, or null for a property typed in.
     */
    Choices getChoices();

    /**
     * @return the editor the property's value is shown with by its type.
     */
    EditorType getEditorType();
}
