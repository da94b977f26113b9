/*
 * Maps rows of the supported-locale table to SupportedLocaleDef objects and writes them back
 * through insert, update and delete statements built on SALCrossDatabase. Reads go through
 * querySingle, which runs a QueryTask and turns the first row into a definition with
 * extractSupportedLocaleDef. selectSingle and selectMultiple wrap the reads and swallow
 * DatabaseException, returning null or an empty list instead. createSupportedLocaleDef clears the
 * current default before it reuses or inserts a row. Locales are stored only as their language
 * code.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objectmapping;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.DatabaseReadAccess;
import com.callazo.green.addonsupport.xdatabase.Query;
import com.callazo.green.addonsupport.xdatabase.QueryTask;
import com.callazo.green.addonsupport.xdatabase.Result;
import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;
import com.callazo.green.common.LanguageManager;
import com.callazo.salamander.foundation.datastore.definitions.i18n.SupportedLocaleDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objects.SupportedLocaleDefInstance;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class SupportedLocaleMapper
{
	/**
	 * Copies id, locale string and default flag from the row the cursor is on, so the caller must
	 * already have moved it there with next().
	 */
	public static SupportedLocaleDef extractSupportedLocaleDef(final SALCrossDatabase database, Result result) throws DatabaseException
	{
		SupportedLocaleDefInstance definition;
		definition = new SupportedLocaleDefInstance(database);
		definition.setID(result.get(database.supportedLocaleTable.supportedLocaleID));
		definition.setLocaleString(result.get(database.supportedLocaleTable.localeString));
		definition.setIsDefault(result.get(database.supportedLocaleTable.defaultLocale));
		return definition;
	}

	/**
	 * Only the language code is kept: a Locale for language "de" and country "CH" gives "de", so
	 * country and variant are dropped and two locales sharing a language map to the same row.
	 */
	public static String getLocaleString(Locale locale)
	{
		return locale.getLanguage();
	}

	public static SupportedLocaleDef createSupportedLocaleDef(final SALCrossDatabase database, Locale locale, boolean isDefault) throws DatabaseException
	{
		return createSupportedLocaleDef(database, getLocaleString(locale), isDefault);
	}

    public static SupportedLocaleDef createSupportedLocaleDef(final SALCrossDatabase database, String localeString, boolean isDefault) throws DatabaseException
    {
        // When the new or updated row is to become default, the default row found first is cleared
        // and saved beforehand, so the old default stops being default.
        if(isDefault)
        {
            SupportedLocaleDef defaultSupportedLocale = querySingle(database, database.buildSelect(database.supportedLocaleTable.allColumns()).where(database.supportedLocaleTable.defaultLocale));
            if(defaultSupportedLocale != null)
            {
                defaultSupportedLocale.setIsDefault(false);
                defaultSupportedLocale.save();
            }
        }

        // The locale string acts as a key here: a matching row is reused and only its default flag
        // may change, so calling twice with the same string returns the same row rather than a
        // second one.
        SupportedLocaleDef existingLocale = querySingle(database, database.buildSelect(database.supportedLocaleTable.allColumns()).where(database.supportedLocaleTable.localeString.eq(localeString)));
        if(existingLocale != null)
        {
            if (existingLocale.getIsDefault() != isDefault)
            {
                //Only make the call to save if necessary.
                existingLocale.setIsDefault(isDefault);
                existingLocale.save();
            }
            return existingLocale;
        }

        // No row yet exists, so the new instance gets its id only after add inserts it.
        SupportedLocaleDefInstance supportedLocaleDef = new SupportedLocaleDefInstance(database);
        supportedLocaleDef.setLocaleString(localeString);
        supportedLocaleDef.setIsDefault(isDefault);
        add(database, supportedLocaleDef);
        return supportedLocaleDef;
    }

    private static void add(final SALCrossDatabase database, SupportedLocaleDefInstance definition) throws DatabaseException
	{
        // insert returns the generated key as a Number; storing it on the instance lets later save
        // and delete calls target the row.
        Number supportedLocaleID = database.insert(buildInsertOrUpdateExpression(database, definition));
		definition.setID(supportedLocaleID.longValue());
	}

	public static void save(final SALCrossDatabase database, SupportedLocaleDef definition) throws DatabaseException
	{
		// Rewrites both columns from the definition on the row whose id matches; an id not in the
		// table updates no rows.
		database.execute(database.buildUpdate(buildInsertOrUpdateExpression(database, definition)) .where(database.supportedLocaleTable.supportedLocaleID.eq(definition.getID())));
	}

	/**
	 * Shared by add and save, so insert and update write the same two columns; the id column is
	 * never set here.
	 */
	private static SetExpression[] buildInsertOrUpdateExpression(final SALCrossDatabase database, SupportedLocaleDef definition)
	{
        return new SetExpression[]{
                database.supportedLocaleTable.localeString.set(definition.getLocaleString()),
                database.supportedLocaleTable.defaultLocale.set(definition.getIsDefault())
        };
	}

	public static void delete(final SALCrossDatabase database, long id) throws DatabaseException
	{
		database.execute(database.buildDelete(database.supportedLocaleTable.tableSchema).where(database.supportedLocaleTable.supportedLocaleID.eq(id)));
	}

	/**
	 * Returns every row, or an empty list if the query fails.
	 */
	public static List<SupportedLocaleDef> findAll(final SALCrossDatabase database)
    {
        return selectMultiple(database, database.buildSelect(database.supportedLocaleTable.allColumns()));
    }

	public static SupportedLocaleDef findByID(final SALCrossDatabase database, long id)
	{
		return selectSingle(database, database.buildSelect(database.supportedLocaleTable.allColumns()).where(database.supportedLocaleTable.supportedLocaleID.eq(id)));
	}

	/**
	 * The boolean column itself is the where condition, matching rows whose default flag is true;
	 * if several match, only the first one read is returned.
	 */
	public static SupportedLocaleDef findDefault(final SALCrossDatabase database)
	{
		return selectSingle(database, database.buildSelect(database.supportedLocaleTable.allColumns()).where(database.supportedLocaleTable.defaultLocale));
	}

	/**
	 * Falls back to English both when no row is default and when the query fails, since
	 * selectSingle returns null in each case.
	 */
	public static Locale getDefaultLocale(final SALCrossDatabase database)
	{
		final SupportedLocaleDef defaultLocale = findDefault(database);
		if(defaultLocale == null) return Locale.ENGLISH;
		return LanguageManager.createLocaleFromString(defaultLocale.getLocaleString());
	}

    public static SupportedLocaleDef findByLocale(final SALCrossDatabase database, final String locale)
    {
        return selectSingle(database, database.buildSelect(database.supportedLocaleTable.allColumns()).where(database.supportedLocaleTable.localeString.eq(locale)));
    }

    /**
     * Prints and swallows DatabaseException, so callers cannot tell a failed query from a missing
     * row.
     */
    private static SupportedLocaleDef selectSingle(final SALCrossDatabase database, final Query query)
	{
		try
		{
			return querySingle(database, query);
		}
		catch (DatabaseException e)
		{
			e.printStackTrace();
		}
		return null;
	}

    /**
     * Unlike selectSingle this lets DatabaseException through, so createSupportedLocaleDef fails
     * as a whole instead of treating an error as no row.
     */
    private static SupportedLocaleDef querySingle(final SALCrossDatabase database, final Query query) throws DatabaseException
	{
		return database.runQuery(new QueryTask<SupportedLocaleDef>()
		{
			public SupportedLocaleDef execute(DatabaseReadAccess databaseReadAccess) throws DatabaseException
			{
				Result result = databaseReadAccess.execute(query);
				// No row yields null; rows after the first are ignored.
				if (!result.next()) return null;

				return extractSupportedLocaleDef(database, result);
			}
		});
	}

    private static List<SupportedLocaleDef> selectMultiple(final SALCrossDatabase database, final Query query)
	{
		try
		{
			return database.runQuery(new QueryTask<List<SupportedLocaleDef>>()
			{
				public List<SupportedLocaleDef> execute(DatabaseReadAccess databaseReadAccess) throws DatabaseException
				{
					List<SupportedLocaleDef> definitions = new ArrayList<SupportedLocaleDef>();
					Result result = databaseReadAccess.execute(query);
					while (result.next())
					{
						final SupportedLocaleDef definition = extractSupportedLocaleDef(database, result);
						definitions.add(definition);
					}
					return definitions;
				}
			});
		}
		catch (DatabaseException e)
		{
			e.printStackTrace();
		}
		// Reached only when the query throws; the list returned is immutable.
		return Collections.emptyList();
	}

	/**
	 * Converts each stored string through LanguageManager.createLocaleFromString in the order the
	 * rows come back; a failed query gives an empty list.
	 */
	public static List<Locale> getSupportedLocales(final SALCrossDatabase database)
	{
		final List<Locale> supportedLocales = new ArrayList<Locale>();
		final List<SupportedLocaleDef> supportedLocaleDefs = findAll(database);

		for (SupportedLocaleDef supportedLocaleDef : supportedLocaleDefs)
		{
			final String localeString = supportedLocaleDef.getLocaleString();
			supportedLocales.add(LanguageManager.createLocaleFromString(localeString));
		}
		return supportedLocales;
	}
}
