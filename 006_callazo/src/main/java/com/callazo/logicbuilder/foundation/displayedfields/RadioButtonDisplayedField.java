/*
 * A radio button field is a PropertyDisplayedField that is also marked as a GroupedDisplayedField.
 * It adds no behaviour of its own, so reading, writing, read-only marking and validation all run
 * through the inherited property field code.
 */
package com.callazo.logicbuilder.foundation.displayedfields;

import com.callazo.logicbuilder.foundation.displayedfields.pieces.DisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.PropertyDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.interfaces.PropertyInfo;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldRule;

/**
 * One radio button of a property: it is on when the property holds the button's value.
 */
public class RadioButtonDisplayedField extends PropertyDisplayedField implements GroupedDisplayedField {

    /**
     * Hands every argument unchanged to the property field constructor; nothing extra is stored
     * here.
     */
    public RadioButtonDisplayedField(PropertyDisplayedFieldEditor propertyDisplayedFieldEditor, PropertyInfo propertyInfo, Path propertyPath,
                                     EditorType editorType, Object editorHint, DisplayedFieldPiece displayedFieldPiece, DisplayedFieldRule rule) {
        super(propertyDisplayedFieldEditor, propertyInfo, propertyPath, editorType, editorHint, displayedFieldPiece, rule);
    }
}
