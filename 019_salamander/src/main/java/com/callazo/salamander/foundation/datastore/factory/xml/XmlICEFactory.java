package com.callazo.salamander.foundation.datastore.factory.xml;

import com.callazo.salamander.common.StringUtility;
import com.callazo.salamander.foundation.connection.SalPreferences;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.ICE;
import com.callazo.salamander.foundation.project.ICECategory;

import org.dom4j.Element;

/**
 * Makes a project ICE from an "ice" element of a library file (attributes reference_name,
 * display_name, is_selected, is_hidden, has_option, show_in_spec, show_in_engineering and
 * breaks_zn_rules). With an ICE category as parent the ICE is added to it; with an equipment as
 * parent it is a global ICE of that equipment.
 */
public class XmlICEFactory {

    private XmlICEFactory() {
    }

    public static ICE createICE(Element iceElement, Object parentInstance, SalPreferences salPreferences) {
        ICECategory category = parentInstance instanceof ICECategory ? (ICECategory) parentInstance : null;
        ICE ice = new ICE(category,
                iceElement.attributeValue("reference_name"),
                iceElement.attributeValue("display_name", ""),
                StringUtility.stringToBoolean(iceElement.attributeValue("is_selected")),
                StringUtility.stringToBoolean(iceElement.attributeValue("is_hidden")),
                StringUtility.stringToBoolean(iceElement.attributeValue("breaks_zn_rules")),
                StringUtility.stringToBoolean(iceElement.attributeValue("show_in_spec")),
                StringUtility.stringToBoolean(iceElement.attributeValue("show_in_engineering")),
                category == null);
        ice.setHasEngineeringOptions(StringUtility.stringToBoolean(iceElement.attributeValue("has_option")));
        if (category != null)
            category.addIce(ice);
        else if (parentInstance instanceof Equipment)
            ice.setEquipment((Equipment) parentInstance);
        return ice;
    }
}
