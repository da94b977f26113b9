package com.callazo.logicbuilder.foundation.figures;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.choice.Choices;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.DisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;

import java.awt.Color;

/**
 * Field that edits the background color of a figure. A background color chosen for a figure
 * whose background is transparent makes it opaque, so that the color shows; that is a step of
 * its own on the undo list.
 */
public class BackgroundColorDisplayedField extends ForegroundColorDisplayedField {

    private final TransparentBackgroundDisplayedField transparentBackgroundDisplayedField;

    public BackgroundColorDisplayedField(Figure figure, Choices colorChoices, LanguageInfo languageInfo,
                                         TransparentBackgroundDisplayedField transparentBackgroundDisplayedField,
                                         Interaction interaction, DisplayedFieldPiece displayedFieldPiece) {
        super(figure, colorChoices, languageInfo, interaction, displayedFieldPiece);
        this.transparentBackgroundDisplayedField = transparentBackgroundDisplayedField;
    }

    protected Color getColor() {
        return figure.getBackground();
    }

    protected void applyColor(Color color) {
        figure.setBackground(color);
    }

    public DisplayedFieldError setValue(String value) {
        String before = getValue();
        DisplayedFieldError error = super.setValue(value);
        if (error == null && transparentBackgroundDisplayedField != null
                && (!before.equals(getValue()) || Boolean.parseBoolean(transparentBackgroundDisplayedField.getValue()))) {
            transparentBackgroundDisplayedField.setValue("false");
            transparentBackgroundDisplayedField.updateValues();
        }
        return error;
    }
}
