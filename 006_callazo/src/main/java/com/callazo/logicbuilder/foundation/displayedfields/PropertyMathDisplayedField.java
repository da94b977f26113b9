package com.callazo.logicbuilder.foundation.displayedfields;

import com.callazo.logicbuilder.foundation.displayedfields.pieces.PropertyMathDisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.PropertyDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.interfaces.PropertyInfo;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldRule;

/**
 * A property field that shows the stored number converted by its piece's math function (say a
 * rate stored per second, shown per minute) and stores what is entered converted back. A value
 * that is not a number is shown and handed on as it is, so the property's own rule judges it.
 */
public class PropertyMathDisplayedField extends PropertyDisplayedField {

    private final PropertyMathDisplayedFieldPiece mathPiece;

    public PropertyMathDisplayedField(PropertyDisplayedFieldEditor propertyDisplayedFieldEditor, PropertyInfo propertyInfo, Path propertyPath,
                                      EditorType editorType, Object editorHint, PropertyMathDisplayedFieldPiece displayedFieldPiece, DisplayedFieldRule rule) {
        super(propertyDisplayedFieldEditor, propertyInfo, propertyPath, editorType, editorHint, displayedFieldPiece, rule);
        this.mathPiece = displayedFieldPiece;
    }

    public String getValue() {
        String stored = super.getValue();
        Float value = parse(stored);
        return value == null ? stored : format(mathPiece.getFunction().performRead(value, mathPiece.getAmount()));
    }

    public DisplayedFieldError setValue(String value) {
        Float shown = parse(value);
        return super.setValue(shown == null ? value : format(mathPiece.getFunction().performSave(shown, mathPiece.getAmount())));
    }

    /** A value entered is judged by the property's rule in the form it is stored in. */
    public DisplayedFieldError validate(String potentialValue, EditorType errorFormatEditorType) {
        Float shown = parse(potentialValue);
        return super.validate(shown == null ? potentialValue : format(mathPiece.getFunction().performSave(shown, mathPiece.getAmount())), errorFormatEditorType);
    }

    public DisplayedFieldError validateFieldStandAlone() {
        return super.validate(super.getValue(), editorType);
    }

    private static Float parse(String text) {
        if (text == null) return null;
        try {
            return Float.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Whole numbers without a fraction: 25 rather than 25.0. */
    private static String format(float value) {
        String text = Float.toString(value);
        return text.endsWith(".0") ? text.substring(0, text.length() - 2) : text;
    }
}
