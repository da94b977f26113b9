/*
 * Looks up the configuration text for one equipment, ICE and option in the current application
 * language. The version string is split into major and minor parts for the query, and a missing
 * result becomes an empty string.
 */
package com.callazo.salamander.foundation.datastore.factory;

import com.callazo.green.common.salamander.EquipmentVersionHandler;
import com.callazo.salamander.foundation.connection.SalPreferences;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ConfigurationTextMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.util.Locale;

public class ConfigurationTextFactory {
    public static String getConfigurationText(String equipmentReferenceName, String equipmentVersion, String iceReferenceName, String optionReferenceName, SalPreferences salPreferences, SALCrossDatabase salCrossDatabase, boolean isGlobal) {
        // The locale comes from the preferences, not from a parameter.
        Locale locale = salPreferences.getInternationalizationLord().getCurrentApplicationLanguageInfo().getLocale();
        EquipmentVersionHandler versionHandler = new EquipmentVersionHandler(equipmentVersion);

        String configurationText = ConfigurationTextMapper.getConfigurationText(salCrossDatabase, equipmentReferenceName,
                versionHandler.getMajorVersion(), versionHandler.getMinorVersion(), iceReferenceName, optionReferenceName, locale, isGlobal);

        // Callers never receive null.
        if (configurationText == null) {
            configurationText = "";
        }

        return configurationText;
    }
}
