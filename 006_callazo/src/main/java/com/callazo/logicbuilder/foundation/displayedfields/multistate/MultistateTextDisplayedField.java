package com.callazo.logicbuilder.foundation.displayedfields.multistate;

import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.displayedfields.PropertyDisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.DisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.PropertyDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.interfaces.PropertyInfo;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldRule;

/**
 * The field of a multistate text property: one text per state of a sensor, a line each. It reads
 * and writes the whole text like any property field; its piece (a MultistateTextDisplayedFieldPiece)
 * names the sensor and where each state's enabled flag is kept.
 */
public class MultistateTextDisplayedField extends PropertyDisplayedField {

    public MultistateTextDisplayedField(PropertyDisplayedFieldEditor propertyDisplayedFieldEditor, PropertyInfo propertyInfo, Path propertyPath,
                                        EditorType editorType, Object editorHint,
                                        DisplayedFieldPiece displayedFieldPiece, DisplayedFieldRule rule) {
        super(propertyDisplayedFieldEditor, propertyInfo, propertyPath, editorType, editorHint, displayedFieldPiece, rule);
    }
}
