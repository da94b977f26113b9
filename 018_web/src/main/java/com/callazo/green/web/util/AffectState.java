package com.callazo.green.web.util;

/**
 * Which devices a file change (driver, program, view, screen file) applies to: the one changed,
 * its peers, all, those of the same kind, or the peers of the same kind.
 */
public enum AffectState {
    ONE, PEERS, ALL, SAME, SAME_PEERS;

    /**
     * @param name the state's name as a page sends it (any case)
     * @return that state; ONE for null or an unknown name
     */
    public static AffectState getState(String name) {
        if (name != null) {
            for (AffectState state : values()) {
                if (state.name().equalsIgnoreCase(name.trim())) {
                    return state;
                }
            }
        }
        return ONE;
    }

    /**
     * @return whether more than the one device changed may be affected
     */
    public boolean multiple() {
        return this != ONE;
    }
}
