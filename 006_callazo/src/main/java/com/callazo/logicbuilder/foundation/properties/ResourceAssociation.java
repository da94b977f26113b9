package com.callazo.logicbuilder.foundation.properties;

/**
 * How a property's name is shown: through a resource key (a text of the languages) or as the
 * property's reference name itself.
 */
public class ResourceAssociation {
    private final String referenceName;
    private final boolean isResourceKey;

    public ResourceAssociation(String referenceName, boolean isResourceKey) {
        this.referenceName = referenceName;
        this.isResourceKey = isResourceKey;
    }

    /** @return true when the reference name is also the key of a text of the languages. */
    public boolean isResourceKey() {
        return isResourceKey;
    }

    public String getReferenceName() {
        return referenceName;
    }
}
