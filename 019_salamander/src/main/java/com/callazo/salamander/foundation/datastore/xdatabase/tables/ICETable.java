/*
 * Builds ice, the widest of these tables: an auto-generate ice_id primary key, an ice_category_id
 * foreign key to ice_category, a resource_id foreign key to resource, reference_name, sort_order
 * and eight boolean flags. bacview_text, configuration_text, global_ice_reference, graphic and
 * ice_help each read iceID from an instance of this class. This table must therefore be
 * constructed after ICECategoryTable and ResourceTable and before those five. allColumns returns
 * all thirteen columns in add order.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.tables;

import com.callazo.green.addonsupport.xdatabase.DatabaseSchema;
import com.callazo.green.addonsupport.xdatabase.ForeignKey;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.column.BoolColumn;
import com.callazo.green.addonsupport.xdatabase.column.LongColumn;
import com.callazo.green.addonsupport.xdatabase.column.StringColumn;
import com.callazo.green.addonsupport.xdatabase.dsl.Column;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

/**
 * Schema of the "ice" table of a library database. Column names are snake case of the field names.
 */
public class ICETable {
    public TableSchema tableSchema;

    public LongColumn iceID;
    public LongColumn iceCategoryID;
    public StringColumn referenceName;
    public LongColumn resourceID;
    public LongColumn sortOrder;
    public BoolColumn defaultSelected;
    public BoolColumn hidden;
    public BoolColumn hasOption;
    public BoolColumn showInSpec;
    public BoolColumn showInEngineering;
    public BoolColumn breaksZNRules;
    public BoolColumn publish;
    public BoolColumn isGlobal;
    public ForeignKey iceCategoryForeignKey;
    public ForeignKey resourceForeignKey;

    ICETable(DatabaseSchema schema, ICECategoryTable iceCategoryTable, ResourceTable resourceTable) {
        tableSchema = schema.addTable("ice");
        iceID = tableSchema.addLongColumn("ice_id");
        iceCategoryID = tableSchema.addLongColumn("ice_category_id");
        referenceName = tableSchema.addStringColumn("reference_name", 255);
        resourceID = tableSchema.addLongColumn("resource_id");
        sortOrder = tableSchema.addLongColumn("sort_order");
        defaultSelected = tableSchema.addBoolColumn("default_selected");
        hidden = tableSchema.addBoolColumn("hidden");
        hasOption = tableSchema.addBoolColumn("has_option");
        showInSpec = tableSchema.addBoolColumn("show_in_spec");
        showInEngineering = tableSchema.addBoolColumn("show_in_engineering");
        // The column name is breaks_znrules, with no underscore inside the ZN part, so
        // hand-written SQL must use this exact string rather than derive it from the field name.
        breaksZNRules = tableSchema.addBoolColumn("breaks_znrules");
        publish = tableSchema.addBoolColumn("publish");
        isGlobal = tableSchema.addBoolColumn("is_global");
        // ice_category declares no key back to ice, so the two constructors form no cycle and can
        // be built one after the other.
        iceCategoryForeignKey = tableSchema.addForeignKey("fk_ice_ice_category_id", new Column[]{iceCategoryID}).references(new Column[]{iceCategoryTable.iceCategoryID});
        resourceForeignKey = tableSchema.addForeignKey("fk_ice_resource_id", new Column[]{resourceID}).references(new Column[]{resourceTable.resourceID});
        tableSchema.setAutoGenerate(iceID);
        tableSchema.setPrimaryKey(new Column[]{iceID});
    }

    public String getName() {
        return tableSchema.getName();
    }

    public SQLType[] allColumns() {
        // Thirteen entries in add order, with ice_id at index 0 and is_global at index 12.
        return new SQLType[] {iceID, iceCategoryID, referenceName, resourceID, sortOrder, defaultSelected, hidden, hasOption, showInSpec, showInEngineering, breaksZNRules, publish, isGlobal};
    }
}
