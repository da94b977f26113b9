package com.callazo.salamander.foundation.datastore.factory;

import com.callazo.green.common.salamander.EquipmentVersionHandler;
import com.callazo.salamander.foundation.connection.SalPreferences;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ProgramSpecMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.util.Locale;

/**
 * Convenience class for obtaining data about program specifications
 *
 */
public class ProgramSpecFactory
{
    /**
     *  Method for obtaining the program specification text
     *
     * @param equipmentReferenceName
     * @param equipmentVersion
     * @param iceReferenceName
     * @param optionReferenceName
     * @param salPreferences
     * @param crossDatabase
     * @param isGlobal
     * @return
     */
    public static String getProgramSpecText(String equipmentReferenceName,
                                            String equipmentVersion,
                                            String iceReferenceName,
                                            String optionReferenceName,
                                            SalPreferences salPreferences,
                                            SALCrossDatabase crossDatabase,
                                            boolean isGlobal)
    {
        // The locale comes from the current application language, not from a parameter. The
        // version string may hold a full version, which is split into major and minor parts for
        // the lookup.
        Locale locale = salPreferences.getInternationalizationLord().getCurrentApplicationLanguageInfo().getLocale();

        // Construct a version handler using the possible full version
        // in the string
        EquipmentVersionHandler versionHandler = new EquipmentVersionHandler(equipmentVersion);

        // Invoke key method to retrieve the specified program specification
        String programSpecText = ProgramSpecMapper.getProgramSpec(crossDatabase,
                                                                   equipmentReferenceName,
                                                                   versionHandler.getMajorVersion(),
                                                                   versionHandler.getMinorVersion(),
                                                                   iceReferenceName,
                                                                   optionReferenceName,
                                                                   locale,
                                                                   isGlobal);
        // Callers never receive null. A missing program specification becomes an empty string, so
        // the result can be shown or concatenated directly.
        if (programSpecText == null)
        {
            programSpecText = "";
        }
        return programSpecText;
    }
}
