/*
 * Creates a project ICE from a database ICE definition for a parent that is either an ICECategory
 * or an Equipment, and links the new ICE into that parent so it becomes part of the project tree.
 */
package com.callazo.salamander.foundation.datastore.factory.database;

import com.callazo.salamander.foundation.connection.SalPreferences;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.ICE;
import com.callazo.salamander.foundation.project.ICECategory;

import java.util.Locale;

/**
 * Makes a project ICE from an ICE definition of a library database, the same way XmlICEFactory
 * does from a library file. The display name is in the equipment's locale.
 */
public class DbICEFactory {

    private DbICEFactory() {
    }

    public static ICE createICE(ICEDef iceDef, Object parentInstance, SalPreferences salPreferences) {
        // The parent decides the link. For a category, the equipment is the category's own, and
        // the ICE is added to the category. For an equipment, the ICE has no category and is given
        // the equipment directly. Any other parent leaves the ICE unlinked.
        ICECategory category = parentInstance instanceof ICECategory ? (ICECategory) parentInstance : null;
        Equipment equipment = category != null ? category.getEquipment()
                : parentInstance instanceof Equipment ? (Equipment) parentInstance : null;
        // English is used when there is no equipment or when the equipment has no locale.
        Locale locale = equipment != null && equipment.getLocale() != null ? equipment.getLocale() : Locale.ENGLISH;
        ICE ice = new ICE(category, iceDef.getReferenceName(), iceDef.getDisplayName(locale), iceDef.isDefaultSelected(),
                iceDef.isHidden(), iceDef.breaksZNRules(), iceDef.isShowInSpec(), iceDef.isShowInEngineering(),
                category == null);
        ice.setHasEngineeringOptions(iceDef.getHasOption());
        if (category != null)
            category.addIce(ice);
        else if (equipment != null)
            ice.setEquipment(equipment);
        return ice;
    }
}
