package com.callazo.logicbuilder.foundation.microblock;

/**
 * Flags of a microblock definition read from its library.
 */
public class MicroblockDefinitionFlags {
    private final MicroblockCategory microblockCategory;

    /**
     * @param microblockCategory the category, or null for a definition filed under none
     */
    public MicroblockDefinitionFlags(MicroblockCategory microblockCategory) {
        this.microblockCategory = microblockCategory;
    }

    /**
     * @return the category, or null for none.
     */
    public MicroblockCategory getMicroblockCategory() {
        return microblockCategory;
    }

    /**
     * @return whether the definition's microblocks are listed on the program's property page (in
     *         its edit order): every microblock of this build's libraries is.
     */
    public boolean showsUpOnPropertyPage() {
        return true;
    }
}
