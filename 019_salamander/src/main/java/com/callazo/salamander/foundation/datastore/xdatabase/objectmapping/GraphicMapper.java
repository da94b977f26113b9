package com.callazo.salamander.foundation.datastore.xdatabase.objectmapping;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.DatabaseReadAccess;
import com.callazo.green.addonsupport.xdatabase.Query;
import com.callazo.green.addonsupport.xdatabase.QueryTask;
import com.callazo.green.addonsupport.xdatabase.Result;
import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.GraphicDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objects.GraphicDefInstance;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.Sal;
import com.callazo.salamander.foundation.types.identifier.GraphicIdentifier;

import java.util.ArrayList;
import java.util.List;

/**
 * Static mapping between GraphicDef objects and the graphic table. A graphic's parent is its
 * option, else its ICE, else its equipment.
 */
public class GraphicMapper {

	/**
	 * Build a graphic from the result set of an x-database query
	 * @param result The result form an x-database query
	 * @return Return the graphic
	 */
	public static GraphicDef extractGraphicDef(SALCrossDatabase database, Result result) throws DatabaseException {
		GraphicDefInstance definition = new GraphicDefInstance(database);
		definition.setID(result.get(database.graphicTable.graphicID));
		definition.setEquipmentID(result.get(database.graphicTable.equipmentID));
		definition.setICEID(result.get(database.graphicTable.iceID));
		definition.setSymbolName(result.get(database.graphicTable.symbolName));
		definition.setData(result.get(database.graphicTable.data));
		definition.setIsLargeSize(result.get(database.graphicTable.largeSize));
		definition.setOptionID(result.get(database.graphicTable.optionID));

		String identifierString = result.get(database.graphicTable.identifier);
		// The column is written from getIdentifier().toString(), so that text must parse back
		// through valueOf.
		GraphicIdentifier identifier = GraphicIdentifier.valueOf(identifierString);
		definition.setIdentifier(identifier);

		// Parent data is derived from the stored IDs, not stored in its own column.
		setParentData(database, definition);

		return definition;
	}

	/**
	 * Create a new graphic definition, associate it with an equipment or ice, and save it
	 * @param database The x-database meta-data
	 * @param data The graphic data array
	 * @param comment The graphic comment
	 * @param filename The graphic filename
	 * @param option The associated option
	 * @param equipment The associated equipment
	 * @param ice The associated ice
	 * @param largeSize Indicates whether the graphic is large or small size
	 * @param identifier The base graphic identifier (excluding large, state name)
	 * @return Return the graphic definition
	 */
	public static GraphicDef createGraphicDef(SALCrossDatabase database,
	                                          byte[] data,
	                                          String comment,
	                                          String filename,
	                                          OptionDef option,
	                                          EquipmentDef equipment,
	                                          ICEDef ice,
	                                          boolean largeSize,
	                                          GraphicIdentifier identifier
	) throws DatabaseException {

		GraphicDefInstance graphic = new GraphicDefInstance(database);
		graphic.setData(data);
		graphic.setComment(comment);
		graphic.setSymbolName(filename);
		graphic.setIsLargeSize(largeSize);
		graphic.setIdentifier(identifier);

		//check if the graphic is attached to an option
		if (option != null)
		{
			graphic.setOption(option);

			//set the source ID
			graphic.setSourceID(graphic.getIdentifier().toString());

			graphic.setParentID(option.getID());
			graphic.setParentName(option.getDBTableName());
		}
		//the graphic isn't attached to an option, check if it's attached to an ICE
		else if (ice != null)
		{
			graphic.setICE(ice);

			//set the source ID
			graphic.setSourceID(graphic.getIdentifier().toString());

			graphic.setParentID(ice.getID());
			graphic.setParentName(ice.getDBTableName());
		}
		//the graphic isn't attached to an option or ICE, check if it's attached to an equipment
		else if (equipment != null)
		{
			graphic.setEquipment(equipment);

			//set the source ID
			graphic.setSourceID(graphic.getIdentifier().toString());

			graphic.setParentID(equipment.getID());
			graphic.setParentName(equipment.getDBTableName());
		}
		// The insert comes before saving source control so the graphic has an ID. If saving source
		// control fails, the new graphic is deleted and the exception rethrown, leaving no stray
		// row.
		add(database, graphic);

		//save the source control
		try{
			graphic.saveSourceControl();
		}
		catch(DatabaseException de){
			graphic.delete();
			throw de;
		}

		// Equipment versions are bumped only after source control is saved, so a failed create
		// never increments them.
		graphic.incrementEquipmentVersions();

		// Internationalized resources are processed only when the Sal supports
		// internationalization, and only after the graphic is stored.
		if (Sal.supportsInternationalization(database.getSal())){
			//we need to read and process any internationalized resources for this glif
			graphic.processInternationalizedResources();
		}

		return graphic;
	}

	/**
	 * Insert a new graphic into the database and set the graphic's ID
	 * @param graphic The graphic
	 * @throws DatabaseException If the database operation was unsuccessful
	 */
	private static void add(SALCrossDatabase database, GraphicDefInstance graphic) throws DatabaseException {
		Number number = database.insert(buildInsertOrUpdateExpression(database, graphic));
		// The generated key returned by the insert becomes the graphic's ID.
		graphic.setID(number.longValue());
	}

	/**
	 * Save a graphic to the database
	 * @param graphic The graphic
	 * @throws DatabaseException If the database operation was unsuccessful
	 */
	public static void save(SALCrossDatabase database, GraphicDef graphic) throws DatabaseException {
		// Rewrites every column except the ID for the row matching graphic.getID().
		database.execute(database.buildUpdate(buildInsertOrUpdateExpression(database, graphic)).where(database.graphicTable.graphicID.eq(graphic.getID())));
	}

	/**
	 * Build the set expression for an insert or update operation
	 * @return Return set expressions for all columns in the table, except the primary key column
	 */
	private static SetExpression[] buildInsertOrUpdateExpression(SALCrossDatabase database, GraphicDef graphic) {
		// Shared by add and save so both write the same columns. The identifier must not be null.
		return new SetExpression[] {
				database.graphicTable.equipmentID.set(graphic.getEquipmentID()),
				database.graphicTable.iceID.set(graphic.getICEID()),
				database.graphicTable.symbolName.set(graphic.getSymbolName()),
				database.graphicTable.data.set(graphic.getData()),
				database.graphicTable.largeSize.set(graphic.isLargeSize()),
				database.graphicTable.optionID.set(graphic.getOptionID()),
				database.graphicTable.identifier.set(graphic.getIdentifier().toString())
		};
	}

	/**
	 * Delete a graphic
	 * @param database Salamander cross database
	 * @param graphicID Graphic ID
	 * @throws DatabaseException If the database operation was unsuccessful
	 */
	public static void delete(SALCrossDatabase database, long graphicID) throws DatabaseException {
		// Deletes only the graphic row.
		database.execute(database.buildDelete(database.graphicTable.tableSchema).where(database.graphicTable.graphicID.eq(graphicID)));
	}

	/**
	 * Find all graphics in the database
	 * @return Return a list of graphics
	 */
	public static List<GraphicDef> findAll(SALCrossDatabase database) {
		return selectMultiple(database, database.buildSelect(database.graphicTable.allColumns()));
	}

	/**
	 * Find a graphic by ID
	 * @param graphicID Graphic ID
	 * @return Return the graphic
	 */
	public static GraphicDef findByID(SALCrossDatabase database, long graphicID) {
		return selectSingle(database, database.buildSelect(database.graphicTable.allColumns()).where(database.graphicTable.graphicID.eq(graphicID)));
	}

	/**
	 * Find all graphics by file name
	 * @param symbolName Graphic file name
	 * @return Return a list of graphics
	 */
	public static List<GraphicDef> findAllBySymbolName(SALCrossDatabase database, String symbolName) {
		return selectMultiple(database, database.buildSelect(database.graphicTable.allColumns()).where(database.graphicTable.symbolName.eq(symbolName)));
	}

	/**
	 * Find all of the graphics by ICE ID
	 * @param iceID ICE ID
	 * @return Return a list of graphics
	 */
	public static List<GraphicDef> findAllByICEID(SALCrossDatabase database, long iceID) {
		// Results are sorted by the identifier's text, ascending.
		return selectMultiple(database, database.buildSelect(database.graphicTable.allColumns()).where(database.graphicTable.iceID.eq(iceID)).orderBy(database.graphicTable.identifier.asc()));
	}

	/**
	 * Find all of the graphics by option ID
	 * @param optionID Option ID
	 * @return Return a list of graphics
	 */
	public static List<GraphicDef> findAllByOptionID(SALCrossDatabase database, long optionID) {
		return selectMultiple(database, database.buildSelect(database.graphicTable.allColumns()).where(database.graphicTable.optionID.eq(optionID)).orderBy(database.graphicTable.identifier.asc()));
	}

	/**
	 * Find all of the graphics by equipment type and version
	 * @param equipmentType Equipment type
	 * @param major The major version number
	 * @param minor The minor version number
	 * @return Return a list of graphics, or null if the equipment was not found
	 */
	public static List<GraphicDef> findByEquipment(SALCrossDatabase database, String equipmentType, String major, String minor) {
		// Returns null when the equipment is not found, but an empty list when it exists without
		// graphics. Callers must treat the two cases separately.
		EquipmentDef equipment = EquipmentMapper.findByReferenceNameAndVersion(database, equipmentType, major, minor);
		if (equipment != null) {
			return findAllByEquipmentID(database, equipment.getID());
		}
		return null;
	}

	/**
	 * Find all of the graphics by equipment ID
	 * @param equipmentID Equipment ID
	 * @return Return a list of graphics
	 */
	public static List<GraphicDef> findAllByEquipmentID(SALCrossDatabase database, long equipmentID) {
		return selectMultiple(database, database.buildSelect(database.graphicTable.allColumns()).where(database.graphicTable.equipmentID.eq(equipmentID)).orderBy(database.graphicTable.identifier.asc()));
	}

	/**
	 * Find all of the graphics whose file name matches the search text exactly
	 * @param searchText Search keywords
	 * @return Return a list of graphics
	 */
	public static List<GraphicDef> searchByFileName(SALCrossDatabase database, String searchText) {
		// Exact match only, the same query as findAllBySymbolName. No partial or keyword matching
		// is done.
		return selectMultiple(database, database.buildSelect(database.graphicTable.allColumns()).where(database.graphicTable.symbolName.eq(searchText)));
	}

	/**
	 * Execute a query that should return a single result
	 * @param query Query
	 * @return Return the result, or null if a result was not found
	 */
	private static GraphicDef selectSingle(final SALCrossDatabase database, final Query query) {
		// A failed query is printed and rethrown as an unchecked exception, so it is not mistaken
		// for no match. With several matching rows only the first is returned.
		try {
			return database.runQuery(new QueryTask<GraphicDef>() {
				@Override
				public GraphicDef execute(DatabaseReadAccess databaseReadAccess) throws DatabaseException {
					Result result = databaseReadAccess.execute(query);
					if (result.next()) {
						return extractGraphicDef(database, result);
					}
					return null;
				}
			});
		} catch (DatabaseException e) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Execute a query that should return multiple results
	 * @param query Query
	 * @return Return the list of results
	 */
	private static List<GraphicDef> selectMultiple(final SALCrossDatabase database, final Query query) {
		// A failed query is rethrown as an unchecked exception, so it is not mistaken for having
		// no matches.
		try {
			return database.runQuery(new QueryTask<List<GraphicDef>>() {
				@Override
				public List<GraphicDef> execute(DatabaseReadAccess databaseReadAccess) throws DatabaseException {
					List<GraphicDef> definitions = new ArrayList<GraphicDef>();
					Result result = databaseReadAccess.execute(query);
					while (result.next()) {
						GraphicDef definition = extractGraphicDef(database, result);
						definitions.add(definition);
					}
					return definitions;
				}
			});
		} catch (DatabaseException e) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		}
	}

    /**
     * The parent ID comes from the option ID, else the ICE ID, else the equipment ID, the same
     * order createGraphicDef uses. If all three are null, the parent is left unset.
     */
    private static void setParentData(SALCrossDatabase database, GraphicDef graphicDef)
    {
        //set the parent data (option, ICE or equipment) when getting a graphic from the db
        if (graphicDef.getOptionID() != null)
        {
            graphicDef.setParentID(graphicDef.getOptionID());
	        graphicDef.setParentName(database.optionTable.tableSchema.getName());
        }
        else if (graphicDef.getICEID() != null)
        {
            graphicDef.setParentID(graphicDef.getICEID());
	        graphicDef.setParentName(database.iceTable.tableSchema.getName());
        }
        else if (graphicDef.getEquipmentID() != null)
        {
            graphicDef.setParentID(graphicDef.getEquipmentID());
	        graphicDef.setParentName(database.equipmentTable.tableSchema.getName());
        }
    }
}
