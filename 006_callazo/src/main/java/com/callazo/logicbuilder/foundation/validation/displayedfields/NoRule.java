/*
 * Accepts every value and every keystroke as given: validate never returns an error and
 * validateCharacter hands back each character unchanged, so fields with no rule all share
 * SINGLETON.
 */
package com.callazo.logicbuilder.foundation.validation.displayedfields;

import com.callazo.logicbuilder.foundation.displayedfields.EditorType;

/**
 * The rule of a field whose value may be anything.
 */
public class NoRule implements DisplayedFieldRule {

    public static final NoRule SINGLETON = new NoRule();

    /**
     * Private, so no instance other than SINGLETON is made here; equals matches by type, not
     * identity.
     */
    private NoRule() {
    }

    public boolean equals(DisplayedFieldRule otherRule) {
        return otherRule instanceof NoRule;
    }

    public DisplayedFieldError validate(String value, EditorType errorFormatEditorType) {
        return null;
    }

    public char validateCharacter(char character) {
        return character;
    }

    public String toString() {
        return "No Rule";
    }
}
