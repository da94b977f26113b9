package com.callazo.logicbuilder.foundation;

/**
 * Hands out unique microblock IDs, counting on from the last ID its owner used.
 */
public class IDCounter {

    /**
     * The owner of an ID sequence: it remembers the last ID it handed out.
     */
    public interface Identifiable {
        long getLastIDUsed();
    }

    private long nextID;

    public IDCounter(Identifiable identifiable) {
        nextID = identifiable.getLastIDUsed() + 1;
    }

    /** @return an ID not handed out before by this counter or its owner. */
    public long getNextID() {
        return nextID++;
    }
}
