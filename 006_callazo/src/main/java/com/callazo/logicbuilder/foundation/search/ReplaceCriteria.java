package com.callazo.logicbuilder.foundation.search;

/**
 * The text found text is replaced with.
 */
public class ReplaceCriteria {
    private final String replaceWithText;

    public ReplaceCriteria(String replaceWithText) {
        this.replaceWithText = replaceWithText;
    }

    public String getReplaceWithText() {
        return replaceWithText;
    }
}
