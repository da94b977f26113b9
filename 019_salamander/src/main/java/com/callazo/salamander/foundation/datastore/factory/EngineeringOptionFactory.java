/*
 * Builds the selectable engineering options for one ICE of a given equipment version. Each
 * OptionDef supplies a reference name, a display name in the requested locale, its default and
 * rule flags, and markers for the kinds of content it carries. Default options start out selected.
 */
package com.callazo.salamander.foundation.datastore.factory;

import com.callazo.green.common.salamander.EquipmentVersionHandler;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ICEMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.project.EngineeringOption;

import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class EngineeringOptionFactory {
    public static List<EngineeringOption> getEngineeringOptions(String equipmentReferenceName, String equipmentVersion, String iceReferenceName, Locale locale, SALCrossDatabase salCrossDatabase) {
        List<EngineeringOption> engineeringOptions = new Vector<>();
        // The version string is split into major and minor numbers for the ICE lookup.
        EquipmentVersionHandler versionHandler = new EquipmentVersionHandler(equipmentVersion);

        ICEDef ice = ICEMapper.findByReferenceNameAndVersion(salCrossDatabase, iceReferenceName, equipmentReferenceName,
                versionHandler.getMajorVersion(), versionHandler.getMinorVersion());

        // An ICE that is not found gives an empty list, never null.
        if (ice != null) {
            List<OptionDef> iceOptions = ice.getOptions();

            for (OptionDef optionDef : iceOptions) {
                String referenceName = optionDef.getReferenceName();
                // Only the display name depends on the locale; the reference name is the same in
                // every language.
                String displayName = optionDef.getDisplayName(locale);
                boolean isDefault = optionDef.isDefault();
                // Passed on unchanged as the last constructor argument.
                boolean breaksZNRules = optionDef.breaksZNRules();

                EngineeringOption engineeringOption = new EngineeringOption(referenceName, displayName, isDefault, iceReferenceName, breaksZNRules);
                engineeringOption.setHasPointList(optionDef.hasPointList());
                engineeringOption.setHasSequenceOfOperation(optionDef.hasSequenceOfOperation());
                engineeringOption.setHasConfigurationText(optionDef.hasConfigurationText());
                engineeringOption.setHasHelpText(optionDef.hasHelpText());
                engineeringOption.setHasProgramSpec(optionDef.hasProgramSpec());
                engineeringOption.setHasLogic(optionDef.hasLogic());
                engineeringOption.setHasGraphic(optionDef.hasGraphic());
                engineeringOption.setHasBacview(optionDef.hasBacview());
                engineeringOption.setHasBacviewAlarm(optionDef.hasBacviewAlarm());

                // the "default" option is the selected option
                engineeringOption.setSelected(isDefault);

                // The list keeps the order of the ICE's options.
                engineeringOptions.add(engineeringOption);
            }
        }

        return engineeringOptions;
    }
}
