/*
 * Returns the localized sequence-of-operations text for an equipment, ICE and option combination.
 * The locale comes from the application's current language, and the version string is split into
 * major and minor parts for the mapper lookup. Missing text becomes an empty string, and for the
 * engineering UI the wording is changed before it is returned.
 */
package com.callazo.salamander.foundation.datastore.factory;

import com.callazo.green.common.salamander.EquipmentVersionHandler;
import com.callazo.salamander.foundation.connection.SalPreferences;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.SequenceOfOperationMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.util.Locale;

/**
 * Convenience class for obtaining the sequence of operations
 *
 */
public class SequenceFactory
{
    /**
     *
     * @param equipmentReferenceName
     * @param equipmentVersion
     * @param iceReferenceName
     * @param optionReferenceName
     * @param salPreferences
     * @param crossDatabase
     * @return
     */
    public static String getSequenceText(String equipmentReferenceName,
                                         String equipmentVersion,
                                         String iceReferenceName,
                                         String optionReferenceName,
                                         SalPreferences salPreferences,
                                         SALCrossDatabase crossDatabase)
    {
        // The locale is read from the preferences' current application language rather than passed
        // in, so the result follows whatever language is active when this is called.
        Locale locale = salPreferences.getInternationalizationLord().getCurrentApplicationLanguageInfo().getLocale();

        // Construct a version handler using the possible full version
        // in the string
        EquipmentVersionHandler versionHandler = new EquipmentVersionHandler(equipmentVersion);

        // Invoke key method to retrieve the specified sequence
        String sequenceText = SequenceOfOperationMapper.getSequenceText(crossDatabase,
                                                                         equipmentReferenceName,
                                                                         versionHandler.getMajorVersion(),
                                                                         versionHandler.getMinorVersion(),
                                                                         iceReferenceName,
                                                                         optionReferenceName,
                                                                         locale);
        // A missing sequence is turned into an empty string, so callers never receive null.
        if (sequenceText == null)
        {
            sequenceText = "";
        }
        else
        {
            // Only the ENGINEERING UI gets the rewrite; SPEC and ADMIN keep the original text.
            // replaceAll matches "shall" case-sensitively and anywhere in the text, so "The pump
            // shall start" becomes "The pump will start", while "Shall" at the start of a sentence
            // is left as it is.
            if (salPreferences.getUiType() == SalPreferences.UiType.ENGINEERING)
                sequenceText = sequenceText.replaceAll("shall", "will");
        }
        return sequenceText;
    }
}
