package com.callazo.logicbuilder.foundation.test;

import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldFactoryInteractionAdapter;

/**
 * The field factory interaction tests build property editors with: the editor's fields are made
 * and work as they would for a user, with no user interface around them.
 */
public class TestDisplayedFieldFactoryInteraction extends DisplayedFieldFactoryInteractionAdapter {
}
