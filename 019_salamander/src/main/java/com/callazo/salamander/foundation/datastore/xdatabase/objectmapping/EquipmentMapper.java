/*
 * Maps rows of the equipment table to EquipmentDefInstance objects and back, and builds the
 * equipment queries. Reads go through selectSingle or selectMultiple, which run a query inside a
 * read task and turn each row into an object with extractEquipmentDef. Inserts and updates share
 * the one list of set expressions from buildInsertOrUpdateExpression. createEquipment chains
 * several writes: a resource for the display name, the equipment row itself, then three default
 * BACView screens and three permission records tied to the new row. Read failures are printed and
 * become null or an empty list, while setVersion rethrows them as an unchecked exception.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objectmapping;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.DatabaseReadAccess;
import com.callazo.green.addonsupport.xdatabase.DatabaseWriteAccess;
import com.callazo.green.addonsupport.xdatabase.ForeignKey;
import com.callazo.green.addonsupport.xdatabase.Query;
import com.callazo.green.addonsupport.xdatabase.QueryTask;
import com.callazo.green.addonsupport.xdatabase.Result;
import com.callazo.green.addonsupport.xdatabase.Update;
import com.callazo.green.addonsupport.xdatabase.UpdateTask;
import com.callazo.green.addonsupport.xdatabase.dsl.OrderByExpression;
import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;
import com.callazo.salamander.foundation.connection.SalPreferences;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentCategoryDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.PermissionsDef;
import com.callazo.salamander.foundation.datastore.definitions.ResourceDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objects.EquipmentDefInstance;
import com.callazo.salamander.foundation.datastore.xdatabase.objects.PermissionsDefInstance;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.PermissionsFileType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * All members are static and take the SALCrossDatabase whose equipmentTable and
 * equipmentCategoryTable columns the queries and set expressions refer to.
 */
public class EquipmentMapper
{
	/**
	 * Copies the row at the result's current position, so the caller must already have called
	 * next() and got true. sortOrder is narrowed with shortValue, so only values from -32768 to
	 * 32767 come back as they were stored, even though createEquipment accepts a long.
	 */
	public static EquipmentDef extractEquipmentDef(final SALCrossDatabase database, Result result) throws DatabaseException
	{
		// Create an instance of an equipment object to store the data
		EquipmentDefInstance equipment = new EquipmentDefInstance(database);
		equipment.setID(result.get(database.equipmentTable.equipmentID));
		equipment.setReferenceName(result.get(database.equipmentTable.referenceName));
		equipment.setResourceID(result.get(database.equipmentTable.resourceID).longValue());
		equipment.setSortOrder(result.get(database.equipmentTable.sortOrder).shortValue());
		equipment.setMajorVersion(result.get(database.equipmentTable.majorVersion));
		equipment.setMinorVersion(result.get(database.equipmentTable.minorVersion));
		equipment.setShowInSpec(result.get(database.equipmentTable.showInSpec));
		equipment.setShowInEngineering(result.get(database.equipmentTable.showInEngineering));
		equipment.setIcon(result.get(database.equipmentTable.icon));
		equipment.setPublish(result.get(database.equipmentTable.publish));
		equipment.setMarkForZN(result.get(database.equipmentTable.markForZn));
		equipment.setInternationalize(result.get(database.equipmentTable.internationalize));
		equipment.setEquipmentCategoryID(result.get(database.equipmentTable.equipmentCategoryID));
		equipment.setUseUnitaryNaming(result.get(database.equipmentTable.useUnitaryNaming));
		equipment.setRestriction(result.get(database.equipmentTable.restriction));
		return equipment;
	}

	/**
	 * Since EquipmentDefs are related to EquipmentCategoryDefs, this helps create the mapping and relationship
	 *
	 * @throws DatabaseException
	 */
	public static EquipmentDef createEquipment(final SALCrossDatabase database, String referenceName,
	                                           Locale locale, String displayName,
	                                           String majorVersion, String minorVersion,
	                                           EquipmentCategoryDef equipmentCategoryDef,
	                                           long sortOrder, boolean showInSpec, boolean showInEngineering,
	                                           String icon, boolean markedForZN,
	                                           boolean publish, boolean internationalize, boolean useUnitaryNaming, String restriction) throws DatabaseException
	{
		// The category is attached before add so that the insert below has the category to write
		// into equipmentCategoryID.
		EquipmentDefInstance equipment = new EquipmentDefInstance(database);
		equipment.setEquipmentCategory(equipmentCategoryDef);

		// The display name is stored as a separate resource for the given locale, and only the new
		// resource's ID is kept on the equipment row, so this must run before add.
		ResourceDef resource = ResourceMapper.createResourceDef(database, locale, displayName, null);
		long resourceID = resource.getID();

		equipment.setReferenceName(referenceName);
		equipment.setResourceID(resourceID);
		equipment.setSortOrder(sortOrder);
		equipment.setMajorVersion(majorVersion);
		equipment.setMinorVersion(minorVersion);
		equipment.setShowInSpec(showInSpec);
		equipment.setShowInEngineering(showInEngineering);
		equipment.setIcon(icon);
		equipment.setMarkForZN(markedForZN);
		equipment.setPublish(publish);
		equipment.setInternationalize(internationalize);
		equipment.setUseUnitaryNaming(useUnitaryNaming);
		equipment.setRestriction(restriction);

		// add assigns the generated ID, and everything after it passes this equipment along, so
		// the screens and permissions below depend on this insert having run first.
		add(database, equipment);

		// Default screen files
		BACViewScreenMapper.createBacviewScreen(database, equipment, "standby", true, 0L);
		// Three screens named standby, home and admin are created for the new equipment, each
		// passed true and a distinct long of 0, 1 and 2.
		BACViewScreenMapper.createBacviewScreen(database, equipment, "home", true, 1L);
		BACViewScreenMapper.createBacviewScreen(database, equipment, "admin", true, 2L);

		// Default permissions for each file type
		PermissionsDef defaultPermLogics = getDefaultPermissions(database, PermissionsFileType.logic);
		// Each file type gets its own template from getDefaultPermissions, which uses an existing
		// permissions record of that type or an all-true set when none exists.
		PermissionsDef defaultPermGraphic = getDefaultPermissions(database, PermissionsFileType.graphic);
		PermissionsDef defaultPermBACView = getDefaultPermissions(database, PermissionsFileType.bacview);
		// The four flags of the template are copied into a new permissions record belonging to
		// this equipment, one record per file type: logic, graphic and bacview.
		PermissionsMapper.createPermissionsDef(database, equipment, PermissionsFileType.logic, defaultPermLogics.isPermitUpload(), defaultPermLogics.isPermitDownload(), defaultPermLogics.isPermitViewLogic(), defaultPermLogics.isPermitEdit());

		PermissionsMapper.createPermissionsDef(database, equipment, PermissionsFileType.graphic, defaultPermGraphic.isPermitUpload(), defaultPermGraphic.isPermitDownload(), defaultPermGraphic.isPermitViewLogic(), defaultPermGraphic.isPermitEdit());

		PermissionsMapper.createPermissionsDef(database, equipment, PermissionsFileType.bacview, defaultPermBACView.isPermitUpload(), defaultPermBACView.isPermitDownload(), defaultPermBACView.isPermitViewLogic(), defaultPermBACView.isPermitEdit());

		// The minor version is read back from the stored row after the screens and permissions are
		// created; when getVersion finds the row, the stored value replaces the one in memory, and
		// when it returns null the value passed in is kept.
		String newVersionStr = getVersion(database, equipment.getID());
		if (newVersionStr != null)
		{
			equipment.setMinorVersion(newVersionStr);
		}
		return equipment;
	}

	/**
	 * The ID column is not among the set expressions, so the insert returns the ID the database
	 * assigns, which is then stored on the instance as a long.
	 */
	private static void add(final SALCrossDatabase database, EquipmentDefInstance equipment) throws DatabaseException
	{
		Number id = database.insert(buildInsertOrUpdateExpression(database, equipment));
		equipment.setID(id.longValue());
	}

	/**
	 * Uses the same set expressions as add, restricted to the row whose equipmentID equals the
	 * object's ID; the ID itself is never written, so save cannot move a record to another ID, and
	 * if no row matches nothing is changed.
	 */
	public static void save(final SALCrossDatabase database, EquipmentDef equipment) throws DatabaseException
	{
		database.execute(new Update[]{database.buildUpdate(buildInsertOrUpdateExpression(database, equipment))
				.where((database.equipmentTable.equipmentID.eq(equipment.getID())))
		});
	}

	/**
	 * Writes one value per column except equipmentID; because add and save both use this list, a
	 * column added here is written by both inserts and updates.
	 */
	private static SetExpression[] buildInsertOrUpdateExpression(final SALCrossDatabase database, EquipmentDef equipment)
	{
		final List<SetExpression> setExpressionList = new ArrayList<>();

		setExpressionList.add(database.equipmentTable.referenceName.set(equipment.getReferenceName()));
		setExpressionList.add(database.equipmentTable.resourceID.set(equipment.getResourceID()));
		setExpressionList.add(database.equipmentTable.equipmentCategoryID.set(equipment.getEquipmentCategoryID()));
		setExpressionList.add(database.equipmentTable.majorVersion.set(equipment.getMajorVersion()));
		setExpressionList.add(database.equipmentTable.minorVersion.set(equipment.getMinorVersion()));
		setExpressionList.add(database.equipmentTable.sortOrder.set(equipment.getSortOrder()));
		setExpressionList.add(database.equipmentTable.showInSpec.set(equipment.isShowInSpec()));
		setExpressionList.add(database.equipmentTable.showInEngineering.set(equipment.isShowInEngineering()));
		setExpressionList.add(database.equipmentTable.icon.set(equipment.getIcon()));
		setExpressionList.add(database.equipmentTable.publish.set(equipment.isPublish()));
		setExpressionList.add(database.equipmentTable.markForZn.set(equipment.isMarkedForZN()));
		setExpressionList.add(database.equipmentTable.internationalize.set(equipment.isInternationalize()));
		setExpressionList.add(database.equipmentTable.useUnitaryNaming.set(equipment.isUseUnitaryNaming()));
		setExpressionList.add(database.equipmentTable.restriction.set(equipment.getRestriction()));

		return setExpressionList.toArray(new SetExpression[setExpressionList.size()]);
	}

	/**
	 * Issues a delete only for the equipment row with this ID; this method issues no delete for
	 * the resource, screens or permission records that createEquipment made.
	 */
	public static void delete(final SALCrossDatabase database, long equipmentID) throws DatabaseException
	{
		database.execute(new Update[]{
				database.buildDelete(database.equipmentTable.tableSchema)
						.where(database.equipmentTable.equipmentID.eq(equipmentID))
		});
	}

	/**
	 * Return all equipment regardless of status
	 */
	public static List<EquipmentDef> findAllSorted(final SALCrossDatabase database)
	{
		// Every equipment row in ascending sortOrder, whatever its publish, spec or engineering
		// flags.
		return selectMultiple(database, database.buildSelect(database.equipmentTable.allColumns())
				.orderBy(database.equipmentTable.sortOrder.asc())
		);
	}

	/**
	 * Return only published equipment
	 */
	public static List<EquipmentDef> findAllPublished(final SALCrossDatabase database)
	{
		// Joins each equipment row to its category through the foreign key, so a row is returned
		// only when both the equipment and its category are published; results are ordered by the
		// category's sort order, not the equipment's.
		return selectMultiple(database, database.buildSelect(database.equipmentTable.allColumns())
				.joinUsing(database.equipmentTable.equipmentCategoryForeignKey)
				.where(database.equipmentTable.publish.and(database.equipmentCategoryTable.publish))
				.orderBy(database.equipmentCategoryTable.sortOrder.asc())
		);
	}

	/**
	 * Return only internationalized equipment
	 */
	public static List<EquipmentDef> findAllInternationalized(final SALCrossDatabase database)
	{
		// Filters on the internationalize flag with no ordering, so row order is left to the
		// database.
		return selectMultiple(database, database.buildSelect(database.equipmentTable.allColumns())
				.where(database.equipmentTable.internationalize)
		);
	}

	public static EquipmentDef findByID(final SALCrossDatabase database, long equipmentID)
	{
		return selectSingle(database, database.buildSelect(database.equipmentTable.allColumns())
				.where((database.equipmentTable.equipmentID.eq(equipmentID)))
		);
	}

	/**
	 * Matches reference name, major version and minor version exactly; selectSingle reads only the
	 * first row if more than one matches.
	 */
	public static EquipmentDef findByReferenceNameAndVersion(final SALCrossDatabase database, String referenceName, String majorVersion, String minorVersion)
	{
		return selectSingle(database, database.buildSelect(database.equipmentTable.allColumns())
				.where((database.equipmentTable.referenceName.eq(referenceName)
						.and(database.equipmentTable.majorVersion.eq(majorVersion))
						.and(database.equipmentTable.minorVersion.eq(minorVersion)))
				)
		);
	}

	/**
	 * Returns every equipment row whose major and minor version both equal the given strings.
	 */
	public static List<EquipmentDef> findByVersion(final SALCrossDatabase database, String majorVersion, String minorVersion)
	{
		return selectMultiple(database, database.buildSelect(database.equipmentTable.allColumns())
				.where((database.equipmentTable.majorVersion.eq(majorVersion)
						.and(database.equipmentTable.minorVersion.eq(minorVersion)))
				)
				.orderBy(database.equipmentTable.majorVersion.desc())
				.orderBy(database.equipmentTable.minorVersion.desc())
		);
	}

	/**
	 * All versions stored under one reference name, ordered by majorVersion descending and then by
	 * minorVersion descending.
	 */
	public static List<EquipmentDef> findByReferenceName(final SALCrossDatabase database, String referenceName)
	{
		return selectMultiple(database, database.buildSelect(database.equipmentTable.allColumns())
				.where(database.equipmentTable.referenceName.eq(referenceName))
				.orderBy(database.equipmentTable.majorVersion.desc())
				.orderBy(database.equipmentTable.minorVersion.desc())
		);
	}

	/**
	 * The category filters below all share this base query and ascending sortOrder; they differ
	 * only in the extra flag they require.
	 */
	public static List<EquipmentDef> findByEquipmentCategory(final SALCrossDatabase database, long equipmentCategoryID)
	{
		return selectMultiple(database, database.buildSelect(database.equipmentTable.allColumns())
				.where(database.equipmentTable.equipmentCategoryID.eq(equipmentCategoryID))
				.orderBy(database.equipmentTable.sortOrder.asc())
		);
	}

	public static List<EquipmentDef> findByEquipmentCategoryAndShowInSpec(final SALCrossDatabase database, long equipmentCategoryID)
	{
		return selectMultiple(database, database.buildSelect(database.equipmentTable.allColumns())
				.where(database.equipmentTable.equipmentCategoryID.eq(equipmentCategoryID).and(database.equipmentTable.showInSpec))
				.orderBy(database.equipmentTable.sortOrder.asc())
		);
	}

	public static List<EquipmentDef> findByEquipmentCategoryAndShowInEngineering(final SALCrossDatabase database, long equipmentCategoryID)
	{
		return selectMultiple(database, database.buildSelect(database.equipmentTable.allColumns())
				.where(database.equipmentTable.equipmentCategoryID.eq(equipmentCategoryID).and(database.equipmentTable.showInEngineering))
				.orderBy(database.equipmentTable.sortOrder.asc())
		);
	}

	public static List<EquipmentDef> findByEquipmentCategoryAndPublished(final SALCrossDatabase database, long equipmentCategoryID)
	{
		return selectMultiple(database, database.buildSelect(database.equipmentTable.allColumns())
				.where(database.equipmentTable.equipmentCategoryID.eq(equipmentCategoryID).and(database.equipmentTable.publish))
				.orderBy(database.equipmentTable.sortOrder.asc())
		);
	}

	/**
	 * Chooses the filter by UI type: ADMIN sees every equipment in the category, ENGINEERING only
	 * rows with showInEngineering, SPEC only rows with showInSpec. Any other UI type falls through
	 * to null rather than an empty list, so callers must check for null.
	 */
	public static List<EquipmentDef> findByCategory(final SALCrossDatabase database, long equipmentCategoryID, SalPreferences salPrefs)
	{
		switch (salPrefs.getUiType())
		{
			case ADMIN:
				return findByEquipmentCategory(database, equipmentCategoryID);
			case ENGINEERING:
				return findByEquipmentCategoryAndShowInEngineering(database, equipmentCategoryID);
			case SPEC:
				return findByEquipmentCategoryAndShowInSpec(database, equipmentCategoryID);
		}
		return null;
	}

	/**
	 * Only the first row of the result is read; with no rows the task returns null. A
	 * DatabaseException is printed and also gives null, so a caller cannot tell a failed query
	 * from a missing record.
	 */
	private static EquipmentDef selectSingle(final SALCrossDatabase database, final Query query)
	{
		try
		{
			return database.runQuery(new QueryTask<EquipmentDef>()
			{
				public EquipmentDef execute(DatabaseReadAccess access) throws DatabaseException
				{
					Result result = access.execute(query);
					if (!result.next())
					{
						return null;
					}
					return extractEquipmentDef(database, result);
				}
			});
		}
		catch (DatabaseException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Collects every row in query order into a new ArrayList. On a DatabaseException the exception
	 * is printed and Collections.emptyList() is returned, which cannot be modified, unlike the
	 * list returned on success.
	 */
	private static List<EquipmentDef> selectMultiple(final SALCrossDatabase database, final Query query)
	{
		try
		{
			return database.runQuery(new QueryTask<List<EquipmentDef>>()
			{
				@Override
				public List<EquipmentDef> execute(DatabaseReadAccess access) throws DatabaseException
				{
					List<EquipmentDef> list = new ArrayList<>();

					Result result = access.execute(query);
					while (result.next())
					{
						EquipmentDef equipmentDef = extractEquipmentDef(database, result);
						list.add(equipmentDef);
					}
					return list;
				}
			});
		}
		catch (DatabaseException e)
		{
			e.printStackTrace();
		}
		return Collections.emptyList();
	}

	/**
	 * Changes only the minorVersion column of one row inside an update task; unlike the read
	 * methods, a DatabaseException here is rethrown wrapped in a RuntimeException.
	 */
	public static void setVersion(final SALCrossDatabase database, final long equipmentID, final String newMinorVersion)
	{
		try
		{
			database.runUpdate(new UpdateTask()
			{
				public void execute(DatabaseWriteAccess access) throws DatabaseException
				{
					access.execute(database.buildUpdate(database.equipmentTable.minorVersion.set(newMinorVersion))
							.where((database.equipmentTable.equipmentID.eq(equipmentID)))
					);
				}
			});
		}
		catch (DatabaseException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Selects just the minorVersion column for the given ID; it returns null both when no row has
	 * that ID and when the query throws a DatabaseException.
	 */
	public static String getVersion(final SALCrossDatabase database, final long equipmentID)
	{
		try
		{
			return database.runQuery(new QueryTask<String>()
			{
				@Override
				public String execute(DatabaseReadAccess access) throws DatabaseException
				{
					Result result = access.execute(database.buildSelect(database.equipmentTable.minorVersion)
							.where((database.equipmentTable.equipmentID.eq(equipmentID)))
					);

					if (!result.next())
					{
						return null;
					}

					return result.get(database.equipmentTable.minorVersion);
				}
			});
		}
		catch (DatabaseException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The first record returned by findByFileType serves as the template for new equipment. When
	 * none exists, a new instance with all four permissions set to true is built but not inserted
	 * here; only its flag values are used by the caller. The list is checked with isEmpty
	 * directly, so findByFileType must not return null.
	 */
	private static PermissionsDef getDefaultPermissions(final SALCrossDatabase database, PermissionsFileType permissionsFileType)
	{
		PermissionsDef permissions;
		List<PermissionsDef> permList = PermissionsMapper.findByFileType(database, permissionsFileType);
		if (permList.isEmpty())
		{
			permissions = new PermissionsDefInstance(database);
			permissions.setPermitUpload(true);
			permissions.setPermitDownload(true);
			permissions.setPermitViewLogic(true);
			permissions.setPermitEdit(true);
		}
		else
		{
			permissions = permList.get(0);
		}
		return permissions;
	}
}
