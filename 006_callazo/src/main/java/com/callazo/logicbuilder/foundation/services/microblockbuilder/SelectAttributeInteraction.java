package com.callazo.logicbuilder.foundation.services.microblockbuilder;

import java.util.List;

/**
 * Asks the user which attribute of a property a field shows.
 */
public interface SelectAttributeInteraction {

    /**
     * @return the attribute chosen among those of the property, or null when the user cancelled
     */
    String selectAttribute(List<String> attributes, String defaultAttribute);
}
