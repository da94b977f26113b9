package com.callazo.logicbuilder.foundation;

/**
 * Told the outcome of comparing two logic lists (Utility.compareLogicLists): each difference
 * found, or that there was none.
 */
public interface LogicListCompareInteraction {

    void reportMismatch(String mismatch);

    /** Told when the lists hold the same items. */
    void sucess();
}
