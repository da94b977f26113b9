package com.callazo.logicbuilder.foundation.search;

import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.interfaces.UserDisplayable;

/**
 * One displayed field whose value holds the text searched for, with the thing it belongs to and
 * the logic block (inside which multiblocks) that thing lies in.
 */
public class SearchMatch {
    private final UserDisplayable definitionable;
    private final DisplayedField displayedField;
    private final MultiblockHeritageStack multiblockHeritageStack;

    public SearchMatch(UserDisplayable definitionable, DisplayedField displayedField, MultiblockHeritageStack multiblockHeritageStack) {
        this.definitionable = definitionable;
        this.displayedField = displayedField;
        this.multiblockHeritageStack = new MultiblockHeritageStack(multiblockHeritageStack);
    }

    public UserDisplayable getDefinitionable() {
        return definitionable;
    }

    public DisplayedField getDisplayedField() {
        return displayedField;
    }

    public MultiblockHeritageStack getMultiblockHeritageStack() {
        return multiblockHeritageStack;
    }
}
