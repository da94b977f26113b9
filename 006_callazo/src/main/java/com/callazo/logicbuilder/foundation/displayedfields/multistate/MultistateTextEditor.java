package com.callazo.logicbuilder.foundation.displayedfields.multistate;

/**
 * Edits a multistate text as a list of states, one line of text each; states are added and
 * removed at the end.
 */
public interface MultistateTextEditor<T extends MultistateTextEditor.StateText> {

    /**
     * One state of the text.
     */
    interface StateText {
        int getLineNumber();

        String getBaseText();

        boolean isStateEnabled();
    }

    /** @return the new last state, or null where no state may be added. */
    T addNewBlankState();

    boolean canAddNewBlankState();

    /** Removes the last state, where one may be removed. */
    void deleteLastState();

    boolean canDeleteLastState();
}
