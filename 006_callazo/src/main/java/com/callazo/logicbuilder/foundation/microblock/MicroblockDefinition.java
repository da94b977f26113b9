package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.properties.ComparableProperties;

import java.util.List;

/**
 * The definition a microblock is made from.
 */
public interface MicroblockDefinition extends Definition {

    /**
     * @return how far the use of this microblock is restricted.
     */
    RestrictionLevel getRestrictionLevel();

    /**
     * @return the equipment classifications the microblock is allowed in; empty for all.
     */
    List<EquipmentClassification> getAllowedEquipmentClassifications();

    /**
     * @return the equipment classifications the microblock is not allowed in.
     */
    List<EquipmentClassification> getDisallowedEquipmentClassifications();

    /**
     * @return the properties compared between microblocks of this definition, by key.
     */
    ComparableProperties getComparableProperties();
}
