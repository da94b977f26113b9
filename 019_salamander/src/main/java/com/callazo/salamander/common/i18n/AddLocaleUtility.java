/*
 * Adds a locale to a sal's database and seeds it with one translation row per translation of the
 * default locale, copying each row's key and variant. The command-line entry point resolves the
 * database name and the locale string, runs the addition, then exits the JVM.
 */
package com.callazo.salamander.common.i18n;

import com.callazo.green.common.LanguageManager;
import com.callazo.salamander.foundation.datastore.DatabaseUtility;
import com.callazo.salamander.foundation.datastore.definitions.i18n.SupportedLocaleDef;
import com.callazo.salamander.foundation.datastore.definitions.i18n.TranslationDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.I18NTranslationMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.SupportedLocaleMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.Sal;

import java.util.List;
import java.util.Locale;

public class AddLocaleUtility {

    public static void main(String[] args) throws Exception {
        // Expects the database name in args[0] and the locale string in args[1]. With fewer
        // arguments it throws ArrayIndexOutOfBoundsException.
        Sal sal = Sal.getSalFromDBName(args[0]);
        Locale locale = LanguageManager.createLocaleFromString(args[1]);
        addNewLocale(locale, sal);
        System.exit(0);
    }

    public static void addNewLocale(Locale toAddLocale, Sal sal) throws Exception {
        SALCrossDatabase salCrossDatabase = DatabaseUtility.createSalDatabaseConnection(sal);
        // Locales are matched by Locale.toString, for example fr_CA. If that string is already
        // supported, nothing is created or copied, so repeated runs add no duplicates.
        SupportedLocaleDef targetSupportedLocaleDef = SupportedLocaleMapper.findByLocale(salCrossDatabase, toAddLocale.toString());
        boolean alreadyExists = (targetSupportedLocaleDef != null);
        if(!alreadyExists) {
            SupportedLocaleDef supportedLocaleDef = SupportedLocaleMapper.createSupportedLocaleDef(salCrossDatabase, toAddLocale.toString(), false);
            copyRecordsForNewLocale(supportedLocaleDef, salCrossDatabase);
        }
    }

    private static void copyRecordsForNewLocale(SupportedLocaleDef supportedLocaleDef, SALCrossDatabase salCrossDatabase) throws Exception{
        // The default locale is looked up on each call. The new rows reuse the default rows' key
        // definitions and variants, so the new locale starts with the same set of keys.
        List<TranslationDef> defaultLanguageTranslationDefs = I18NTranslationMapper.findByLocale(salCrossDatabase, SupportedLocaleMapper.findDefault(salCrossDatabase));
        for(TranslationDef defaultLanguageTranslationDef: defaultLanguageTranslationDefs) {
            I18NTranslationMapper.createTranslationDef(salCrossDatabase, supportedLocaleDef, defaultLanguageTranslationDef.getKeyDef(), defaultLanguageTranslationDef.getVariant());
        }
    }
}
