package com.callazo.logicbuilder.foundation.equipmentbuilder;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ErrorList;

/**
 * Reading a program from a buffer for the equipment builder: every error reported goes to the list
 * the caller gives.
 */
public class EquipmentBuilderSerializeInBufferInteraction extends EquipmentBuilderSerializeInFileInteraction {

    public EquipmentBuilderSerializeInBufferInteraction(LanguageInfo languageInfo, ErrorList mistakeDestinationList) {
        super(languageInfo, mistakeDestinationList);
    }
}
