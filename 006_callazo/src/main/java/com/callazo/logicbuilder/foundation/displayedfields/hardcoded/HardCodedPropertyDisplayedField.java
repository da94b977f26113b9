package com.callazo.logicbuilder.foundation.displayedfields.hardcoded;

import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.PropertyDisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.PropertyDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.interfaces.PropertyInfo;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldRule;

/**
 * The base of displayed fields written in code for one property, named in a definition by class
 * and loaded by name. Such a class needs a public constructor without arguments; initialize
 * gives it what a property field is made from.
 */
public abstract class HardCodedPropertyDisplayedField implements DisplayedField {
    protected PropertyDisplayedFieldEditor propertyDisplayedFieldEditor;
    protected PropertyInfo propertyInfo;
    protected Path propertyPath;
    protected EditorType editorType;
    protected Object editorHint;
    protected PropertyDisplayedFieldPiece displayedFieldPiece;
    protected DisplayedFieldRule rule;
    protected DisplayedFieldUIInteraction displayedFieldUIInteraction;

    public void initialize(PropertyDisplayedFieldEditor propertyDisplayedFieldEditor, PropertyInfo propertyInfo, Path propertyPath,
                           EditorType editorType, Object editorHint, PropertyDisplayedFieldPiece displayedFieldPiece, DisplayedFieldRule rule) {
        this.propertyDisplayedFieldEditor = propertyDisplayedFieldEditor;
        this.propertyInfo = propertyInfo;
        this.propertyPath = propertyPath;
        this.editorType = editorType;
        this.editorHint = editorHint;
        this.displayedFieldPiece = displayedFieldPiece;
        this.rule = rule;
    }

    public void setDisplayedFieldUIInteraction(DisplayedFieldUIInteraction displayedFieldUIInteraction) {
        this.displayedFieldUIInteraction = displayedFieldUIInteraction;
    }
}
