package com.callazo.logicbuilder.foundation.displayedfields;

/**
 * What shows a displayed field editor's page to the user and hands the user's edits to it.
 */
public interface DisplayedFieldEditorInterpreter {
}
