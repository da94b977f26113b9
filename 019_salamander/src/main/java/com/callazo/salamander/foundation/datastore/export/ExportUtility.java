package com.callazo.salamander.foundation.datastore.export;

import com.callazo.green.common.salamander.i18n.LocalizedStringInfo;
import com.callazo.green.common.salamander.i18n.LocalizedStringManager;
import com.callazo.salamander.foundation.datastore.definitions.Identifiable;
import com.callazo.salamander.foundation.datastore.definitions.i18n.KeyDef;
import com.callazo.salamander.foundation.datastore.definitions.i18n.KeyUsageDef;
import com.callazo.salamander.foundation.datastore.definitions.i18n.SupportedLocaleDef;
import com.callazo.salamander.foundation.datastore.definitions.i18n.TranslationDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.I18NKeyUsageMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.I18NTranslationMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers shared by the exporters for directories, entry paths and localized strings.
 */
public class ExportUtility {
    /**
     * Creates a new directory that is a sub-directory of the given parent directory and returns a path to the new directory.
     * @param parentDirectoryPath the path of the parent directory
     * @param newDirectoryName the name of the new directory to create
     * @return the path for the new directory
     */
    public static String makeDirectory(String parentDirectoryPath, String newDirectoryName) {
        String newDirectoryPath = parentDirectoryPath + File.separator + newDirectoryName;
        File newDirectory = new File(newDirectoryPath);
        // The result of mkdirs is not checked, and an already existing directory also returns
        // false, so the path is returned either way.
        newDirectory.mkdirs();
        return newDirectoryPath;
    }

    /**
     * Guarantees that the directory has '/' path separators throughout and includes everything after "equipment_export/"
     * NOTE: only for use if your parent directory was the "equipment_export" folder.
     * @param fullPath the full path to convert to a directory path
     * @return the directory path for the full path
     */
    public static String getSalEntryPathFromDirectory(String fullPath) {
        // Backslashes become '/' so Windows paths match the marker. For example,
        // "C:\out\equipment_export\sal1\gfx" gives "sal1/gfx/". Without the marker, split returns
        // one element and strings[1] throws ArrayIndexOutOfBoundsException.
        String path = fullPath.replaceAll("\\\\","/");
        String[] strings = path.split("equipment_export/", 2);
        return strings[1] + "/";
    }

    /**
     * One entry per key usage recorded for this object's ID and table, keyed by key text. Locales
     * keep the order of supportedLocales.
     */
    public static LocalizedStringManager buildLocalizedStringMap(Identifiable parentObject, List<SupportedLocaleDef> supportedLocales, SALCrossDatabase salCrossDatabase) {
        List<Locale> localList = convertSupportedLocaleDefsToLocale(supportedLocales);
        LocalizedStringManager stringManager = new LocalizedStringManager(localList);
        List<KeyUsageDef> keyUsages = I18NKeyUsageMapper.findByParentIDAndTable(salCrossDatabase, parentObject.getID(), parentObject.getDBTableName());
        for (KeyUsageDef keyUsageDef : keyUsages) {
            KeyDef keyDef = keyUsageDef.getKeyDef();
            LocalizedStringInfo localizedStringInfo = createStringInfo(keyDef, supportedLocales, salCrossDatabase);
            stringManager.addStringInfo(keyDef.getKeyText(), localizedStringInfo);
        }
        return stringManager;
    }

    public static LocalizedStringInfo createStringInfo(KeyDef keyDef, List<SupportedLocaleDef> supportedLocaleDefs, SALCrossDatabase salCrossDatabase) {
        LocalizedStringInfo stringInfo = new LocalizedStringInfo(keyDef.getKeyText(), keyDef.getGeneratedKey());
        for (SupportedLocaleDef supportedLocaleDef : supportedLocaleDefs) {
            TranslationDef translationDef = I18NTranslationMapper.findByResourceKeyAndLocale(salCrossDatabase, supportedLocaleDef, keyDef.getID());
            // An empty variant means no translation for that locale, so its text is left unset.
            if (translationDef.getVariant().length() > 0) {
                stringInfo.setLocalizedText(supportedLocaleDef.getLocale(), translationDef.getVariant());
            }
        }
        return stringInfo;
    }

    /**
     * Keeps input order, and a null list throws.
     */
    public static List<Locale> convertSupportedLocaleDefsToLocale(List<SupportedLocaleDef> supportedLocaleDefs) {
        List<Locale> locales = new ArrayList<Locale>();
        for (SupportedLocaleDef supportedLocaleDef : supportedLocaleDefs) {
            locales.add(supportedLocaleDef.getLocale());
        }
        return locales;
    }
}
