package com.callazo.salamander.foundation.datastore.xdatabase.objectmapping;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.DatabaseReadAccess;
import com.callazo.green.addonsupport.xdatabase.Query;
import com.callazo.green.addonsupport.xdatabase.QueryTask;
import com.callazo.green.addonsupport.xdatabase.Result;
import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.GlobalICEReferenceDef;
import com.callazo.salamander.foundation.datastore.definitions.GraphicDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.LogicDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;
import com.callazo.salamander.foundation.datastore.definitions.i18n.KeyUsageDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objects.GlobalICEReferenceDefInstance;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Static mapping between GlobalICEReferenceDef objects and the global ICE reference table, where
 * each row links one ICE to one equipment.
 */
public class GlobalICEReferenceMapper {
	public static GlobalICEReferenceDef extractGlobalICEReferenceDef(SALCrossDatabase database, Result result)
			throws DatabaseException {
		// Reads the row the Result is currently on, so callers must have called next() and had it
		// return true first.
		GlobalICEReferenceDefInstance definition = new GlobalICEReferenceDefInstance(database);
		definition.setID(result.get(database.globalICEReferenceTable.globalIceReferenceID));
		definition.setICEID(result.get(database.globalICEReferenceTable.iceID));
		definition.setEquipmentID(result.get(database.globalICEReferenceTable.equipmentID));
		return definition;
	}

	public static GlobalICEReferenceDef createGlobalICEReferenceDef(SALCrossDatabase database, EquipmentDef equipmentDef,
			ICEDef iceDef) throws DatabaseException {

		GlobalICEReferenceDefInstance globalICEReferenceDef = new GlobalICEReferenceDefInstance(database);
		globalICEReferenceDef.setEquipmentDef(equipmentDef);
		globalICEReferenceDef.setICEDef(iceDef);
		// The insert runs first, so if it throws, the equipment version is not incremented and no
		// key usages are created.
		add(database, globalICEReferenceDef);

		//increment the equipment version
		equipmentDef.incrementVersion();

		// A database failure while copying key usages removes the reference row and is rethrown.
		// Any other failure is printed and swallowed, and the definition is still returned.
		try {
			createKeyUsages(database, globalICEReferenceDef);
		} catch (DatabaseException e) {
			delete(database, globalICEReferenceDef.getID());
			throw e;
		} catch (Exception e) {
			System.out.println(
					"An error occured while creating key usages for Global ICE \"" + iceDef.getReferenceName() +
							"\" linked " +
									"to equipment \"" + equipmentDef.getReferenceName() + "\"");
			e.printStackTrace();
        }

        return globalICEReferenceDef;
    }

	/**
	 * Insert a new global ICE Reference into the database
	 * @throws DatabaseException If the database operation was unsuccessful
	 */
	private static void add(SALCrossDatabase database, GlobalICEReferenceDefInstance definition) throws DatabaseException {
		// The insert returns the generated key as a Number, and it becomes this definition's ID.
		Number number = database.insert(buildInsertOrUpdateExpression(database, definition));
		definition.setID(number.longValue());
	}

	/**
	 * Save a Global ICE Reference to the database
	 * @param globalICEReferenceDef Global ICE Reference
	 * @throws DatabaseException If the database operation was unsuccessful
	 */
	public static void save(SALCrossDatabase database, GlobalICEReferenceDef globalICEReferenceDef) throws DatabaseException {
		// Only iceID and equipmentID are written. The row is chosen by the definition's ID, which
		// is never changed here.
		database.execute(database.buildUpdate(buildInsertOrUpdateExpression(database, globalICEReferenceDef)).where(database.globalICEReferenceTable.globalIceReferenceID.eq(globalICEReferenceDef.getID())));
	}

	/**
	 * Build the set expression for an insert or update operation
	 * @return Return set expressions for all columns in the table, except the primary key column
	 */
	private static SetExpression[] buildInsertOrUpdateExpression(SALCrossDatabase database, GlobalICEReferenceDef globalICEReferenceDef) {
		// Shared by add and save so both write the same columns. A new column must be added here
		// to be stored at all.
		return new SetExpression[] {
				database.globalICEReferenceTable.iceID.set(globalICEReferenceDef.getICEID()),
				database.globalICEReferenceTable.equipmentID.set(globalICEReferenceDef.getEquipmentID())
		};
	}

	/**
	 * Delete a Global ICE Reference
	 * @param database Salamander cross database
	 * @param globalICEReferenceID Global ICE Reference ID
	 * @throws DatabaseException If the database operation was unsuccessful
	 */
	public static void delete(SALCrossDatabase database, long globalICEReferenceID) throws DatabaseException {
		// Removes only the reference row. Key usages created for the equipment by
		// createGlobalICEReferenceDef are not touched here.
		database.execute(database.buildDelete(database.globalICEReferenceTable.tableSchema).where(database.globalICEReferenceTable.globalIceReferenceID.eq(globalICEReferenceID)));

	}

	/**
	 * Find all Global ICE References in the database
	 * @return Return a list of Global ICE References
	 */
	public static List<GlobalICEReferenceDef> findAll(SALCrossDatabase database) {
		return selectMultiple(database, database.buildSelect(database.globalICEReferenceTable.allColumns()));
	}

	/**
	 * Find a Global ICE Reference by ID
	 * @param globalICEReferenceID Global ICE Reference ID
	 * @return Return the Global ICE Reference
	 */
	public static GlobalICEReferenceDef findByID(SALCrossDatabase database, long globalICEReferenceID) {
		return selectSingle(database, database.buildSelect(database.globalICEReferenceTable.allColumns()).where(database.globalICEReferenceTable.globalIceReferenceID.eq(globalICEReferenceID)));
	}

	/**
	 * Find Global ICE References by ICE ID
	 * @param iceID ICE ID
	 * @return Return a list of Global ICE References
	 */
	public static List<GlobalICEReferenceDef> findByICEID(SALCrossDatabase database, long iceID) {
		return selectMultiple(database, database.buildSelect(database.globalICEReferenceTable.allColumns()).where(database.globalICEReferenceTable.iceID.eq(iceID)));
	}

	/**
	 * Find a Global ICE Reference by Equipment ID and ICE ID
	 * @param equipmentID Equipment ID
	 * @param iceID ICE ID
	 * @return Return the Global ICE Reference
	 */
	public static GlobalICEReferenceDef findByEquipmentIDAndICEID(SALCrossDatabase database, long equipmentID, long iceID) {
		// If more than one row matches, selectSingle returns only the first.
		return selectSingle(database, database.buildSelect(database.globalICEReferenceTable.allColumns()).where(database.globalICEReferenceTable.iceID.eq(iceID).
				and(database.globalICEReferenceTable.equipmentID.eq(equipmentID))));
	}

	/**
	 * Find Global ICE References by Equipment ID
	 * @param equipmentID Equipment ID
	 * @return Return a list of Global ICE References
	 */
	public static List<GlobalICEReferenceDef> findByEquipmentID(SALCrossDatabase database, long equipmentID) {
		return selectMultiple(database, database.buildSelect(database.globalICEReferenceTable.allColumns()).where(database.globalICEReferenceTable.equipmentID.eq(equipmentID)));
	}

	/**
	 * Execute a query that should return a single result
	 * @param query Query
	 * @return Return the result, or null if a result was not found
	 */
	private static GlobalICEReferenceDef selectSingle(final SALCrossDatabase database, final Query query) {
		// A failed query is printed and returns null, so null means either no match or a database
		// error.
		try {
			return database.runQuery(new QueryTask<GlobalICEReferenceDef>() {
				@Override
				public GlobalICEReferenceDef execute(DatabaseReadAccess databaseReadAccess) throws DatabaseException {
					Result result = databaseReadAccess.execute(query);
					if (result.next()) {
						return extractGlobalICEReferenceDef(database, result);
					}
					return null;
				}
			});
		} catch (DatabaseException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Execute a query that should return multiple results
	 * @param query Query
	 * @return Return the list of results
	 */
	private static List<GlobalICEReferenceDef> selectMultiple(final SALCrossDatabase database, final Query query) {
		// A failed query returns an empty immutable list, which looks the same as having no
		// matches.
		try {
			return database.runQuery(new QueryTask<List<GlobalICEReferenceDef>>() {
				@Override
				public List<GlobalICEReferenceDef> execute(DatabaseReadAccess databaseReadAccess) throws DatabaseException {
					List<GlobalICEReferenceDef> definitions = new ArrayList<GlobalICEReferenceDef>();
					Result result = databaseReadAccess.execute(query);
					while (result.next()) {
						GlobalICEReferenceDef definition = extractGlobalICEReferenceDef(database, result);
						definitions.add(definition);
					}
					return definitions;
				}
			});
		} catch (DatabaseException e) {
			e.printStackTrace();
			return Collections.emptyList();
		}
	}

	/**
	 * Copies the equipment-less key usages of the ICE's logic and graphics, and of each option's
	 * logic and graphics, onto the referenced equipment. Usages are not de-duplicated, so each one
	 * collected leads to one createKeyUsageDef call.
	 */
	private static void createKeyUsages(SALCrossDatabase database, GlobalICEReferenceDef globalICEReferenceDef) throws Exception {

		List<KeyUsageDef> globalIceKeyUsages = new ArrayList<KeyUsageDef>();

		ICEDef iceDef = globalICEReferenceDef.getICEDef();

		//if this is a global ice def, we need the key usages from the logic def and graphic defs for the
		//global ice as well as any of it's options
		List<KeyUsageDef> keyUsages = getKeyUsages(database, iceDef.getLogic());
		globalIceKeyUsages.addAll(keyUsages);

		List<GraphicDef> graphicDefs = iceDef.getGraphicDefs();
		for (GraphicDef graphicDef : graphicDefs){
			List<KeyUsageDef> graphicUsageDefs = getKeyUsages(database, graphicDef);
			globalIceKeyUsages.addAll(graphicUsageDefs);
		}

		List<OptionDef> optionDefs = iceDef.getOptions();
		for (OptionDef optionDef : optionDefs){
			List<KeyUsageDef> optionUsageDefs = getKeyUsages(database, optionDef.getLogicDef());
			globalIceKeyUsages.addAll(optionUsageDefs);

			List<GraphicDef> optionGraphicDefs = optionDef.getGraphicDefs();
			for (GraphicDef graphicDef : optionGraphicDefs){
				List<KeyUsageDef> graphicUsageDefs = getKeyUsages(database, graphicDef);
				globalIceKeyUsages.addAll(graphicUsageDefs);
			}
		}

		//now we iterate through the list of global ice key usages, create key usages for our equipment
		for (KeyUsageDef keyUsageDef : globalIceKeyUsages){
			// Each new usage keeps the source usage's parent ID, table and key, and only adds this
			// equipment.
			I18NKeyUsageMapper.createKeyUsageDef(database,
					keyUsageDef.getParentId(),
					keyUsageDef.getParentTable(),
					globalICEReferenceDef.getEquipmentDef(),
					keyUsageDef.getKeyDef()
			);
		}
	}

	/**
	 * A null graphic yields an empty list, so callers can add the result without checking.
	 */
	private static List<KeyUsageDef> getKeyUsages(SALCrossDatabase database, GraphicDef graphicDef){
		List<KeyUsageDef> keyUsages = new ArrayList<KeyUsageDef>();
		if (graphicDef != null){
			// We need to special case this to get key usages with no equipment
			keyUsages.addAll(I18NKeyUsageMapper.findByParentIDAndTableWithNoEquipment(database, graphicDef.getID(), graphicDef.getDBTableName()));
		}
		return keyUsages;
	}

	/**
	 * A null logic yields an empty list, so callers can add the result without checking.
	 */
	private static List<KeyUsageDef> getKeyUsages(SALCrossDatabase database, LogicDef logicDef){
		List<KeyUsageDef> keyUsages = new ArrayList<KeyUsageDef>();
		if (logicDef != null){
			//We need to special case this to get key usages with no equipment
			keyUsages.addAll(I18NKeyUsageMapper.findByParentIDAndTableWithNoEquipment(database, logicDef.getID(), logicDef.getDBTableName()));
		}
		return keyUsages;
	}
}
