package com.callazo.salamander.foundation.datastore.xdatabase.objectmapping;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.Result;
import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;
import com.callazo.salamander.foundation.datastore.definitions.*;
import com.callazo.salamander.foundation.datastore.xdatabase.objects.*;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.*;
import com.callazo.salamander.foundation.types.identifier.*;

import java.util.*;

/**
 * Reads and writes resources: the display names and texts of definitions. A resource holds the text of the library's default locale (and, for XHTML texts, its bytes); the texts of other locales come from the translations of the keys used by the resource.
 */
public class ResourceMapper {

    public static ResourceDef extractResourceDef(SALCrossDatabase database, Result result) throws DatabaseException {
        ResourceDefInstance definition = new ResourceDefInstance(database);
        definition.setID(result.get(database.resourceTable.resourceID));
        definition.setString(result.get(database.resourceTable.string));
        definition.setData(result.get(database.resourceTable.data));
        return definition;
    }

    private static SetExpression[] values(SALCrossDatabase database, ResourceDef definition) {
        return new SetExpression[] {
            database.resourceTable.string.set(definition.getString()),
            database.resourceTable.data.set(definition.getData())
        };
    }

    public static void add(SALCrossDatabase database, ResourceDefInstance definition) throws DatabaseException {
        definition.setID(database.insert(values(database, definition)).longValue());
    }

    public static void save(SALCrossDatabase database, ResourceDef definition) throws DatabaseException {
        database.execute(database.buildUpdate(values(database, definition)).where(database.resourceTable.resourceID.eq(definition.getID())));
    }

    public static void delete(SALCrossDatabase database, long id) throws DatabaseException {
        database.execute(database.buildDelete(database.resourceTable.tableSchema).where(database.resourceTable.resourceID.eq(id)));
    }

    /** The definition with this id; null for a null id or when there is none. */
    public static ResourceDef findByID(SALCrossDatabase database, Long id) {
        if (id == null)
            return null;
        return MapperSupport.selectSingle(database, database.buildSelect(database.resourceTable.allColumns()).where(database.resourceTable.resourceID.eq(id)),
                result -> extractResourceDef(database, result));
    }

    public static ResourceDef createResourceDef(SALCrossDatabase database, Locale locale, String text, byte[] data) throws DatabaseException {
        ResourceDefInstance resource = new ResourceDefInstance(database);
        resource.setString(text);
        resource.setData(data);
        add(database, resource);
        return resource;
    }

    private static boolean isDefaultLocale(SALCrossDatabase database, Locale locale) {
        return locale == null || SupportedLocaleMapper.getDefaultLocale(database).getLanguage().equals(locale.getLanguage());
    }

    /** The translation of the resource's key into the locale, or null when there is none. */
    private static com.callazo.salamander.foundation.datastore.definitions.i18n.TranslationDef findTranslation(
            SALCrossDatabase database, Locale locale, long resourceID) {
        com.callazo.salamander.foundation.datastore.definitions.i18n.SupportedLocaleDef supportedLocale =
                SupportedLocaleMapper.findByLocale(database, SupportedLocaleMapper.getLocaleString(locale));
        if (supportedLocale == null)
            return null;
        for (com.callazo.salamander.foundation.datastore.definitions.i18n.KeyUsageDef usage :
                I18NKeyUsageMapper.findByParentIDAndTable(database, resourceID, database.resourceTable.getName())) {
            com.callazo.salamander.foundation.datastore.definitions.i18n.TranslationDef translation =
                    I18NTranslationMapper.findByResourceKeyAndLocale(database, supportedLocale, usage.getKeyID());
            if (translation != null)
                return translation;
        }
        return null;
    }

    /** The text in the locale: the resource's own text for the default locale, else its translation (the own text without one). */
    public static String getResourceString(SALCrossDatabase database, Locale locale, long resourceID) {
        ResourceDef resource = findByID(database, resourceID);
        if (resource == null)
            return null;
        if (!isDefaultLocale(database, locale)) {
            com.callazo.salamander.foundation.datastore.definitions.i18n.TranslationDef translation = findTranslation(database, locale, resourceID);
            if (translation != null && translation.getVariant() != null)
                return translation.getVariant();
        }
        return resource.getString();
    }

    /** Sets the text in the locale: the resource's own text for the default locale, else the translation (the own text without one). Failures are rethrown unchecked. */
    public static void setResourceString(SALCrossDatabase database, Locale locale, long resourceID, String text) {
        try {
            storeResourceString(database, locale, resourceID, text);
        } catch (DatabaseException e) {
            throw new RuntimeException(e);
        }
    }

    private static void storeResourceString(SALCrossDatabase database, Locale locale, long resourceID, String text) throws DatabaseException {
        if (!isDefaultLocale(database, locale)) {
            com.callazo.salamander.foundation.datastore.definitions.i18n.TranslationDef translation = findTranslation(database, locale, resourceID);
            if (translation != null) {
                translation.update(text);
                return;
            }
        }
        ResourceDefInstance resource = (ResourceDefInstance) findByID(database, resourceID);
        if (resource != null) {
            resource.setString(text);
            save(database, resource);
        }
    }

    /** The resource's bytes (XHTML texts are kept as bytes, the same for every locale). */
    public static byte[] getResourceData(SALCrossDatabase database, Locale locale, long resourceID) {
        ResourceDef resource = findByID(database, resourceID);
        return resource == null ? null : resource.getData();
    }

    /** Failures are rethrown unchecked. */
    public static void setResourceData(SALCrossDatabase database, Locale locale, long resourceID, byte[] data) {
        ResourceDefInstance resource = (ResourceDefInstance) findByID(database, resourceID);
        if (resource != null) {
            resource.setData(data);
            try {
                save(database, resource);
            } catch (DatabaseException e) {
                throw new RuntimeException(e);
            }
        }
    }

}
