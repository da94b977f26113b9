/*
 * Builds configuration_text: an auto-generate configuration_text_id primary key, three id columns
 * that each carry a foreign key (to ice, option and resource), and an identifier string of size
 * 32. The constructor reads the id field of each passed table, so ICETable, OptionTable and
 * ResourceTable instances must exist first. ICETable in turn needs ICECategoryTable and
 * ResourceTable.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.tables;

import com.callazo.green.addonsupport.xdatabase.DatabaseSchema;
import com.callazo.green.addonsupport.xdatabase.ForeignKey;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.column.LongColumn;
import com.callazo.green.addonsupport.xdatabase.column.StringColumn;
import com.callazo.green.addonsupport.xdatabase.dsl.Column;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

/**
 * Schema of the "configuration_text" table of a library database. Column names are snake case of the field names.
 */
public class ConfigurationTextTable {
    public TableSchema tableSchema;

    public LongColumn configurationTextID;
    public LongColumn iceID;
    public LongColumn optionID;
    public LongColumn resourceID;
    public StringColumn identifier;
    public ForeignKey iceForeignKey;
    public ForeignKey optionForeignKey;
    public ForeignKey resourceForeignKey;

    ConfigurationTextTable(DatabaseSchema schema, ICETable iceTable, OptionTable optionTable, ResourceTable resourceTable) {
        tableSchema = schema.addTable("configuration_text");
        configurationTextID = tableSchema.addLongColumn("configuration_text_id");
        iceID = tableSchema.addLongColumn("ice_id");
        optionID = tableSchema.addLongColumn("option_id");
        resourceID = tableSchema.addLongColumn("resource_id");
        identifier = tableSchema.addStringColumn("identifier", 32);
        // The foreign keys come after the columns because they use the iceID, optionID and
        // resourceID fields, which stay null until the addLongColumn calls above assign them.
        iceForeignKey = tableSchema.addForeignKey("fk_configuration_text_ice_id", new Column[]{iceID}).references(new Column[]{iceTable.iceID});
        optionForeignKey = tableSchema.addForeignKey("fk_configuration_text_option_id", new Column[]{optionID}).references(new Column[]{optionTable.optionID});
        resourceForeignKey = tableSchema.addForeignKey("fk_configuration_text_resource_id", new Column[]{resourceID}).references(new Column[]{resourceTable.resourceID});
        tableSchema.setAutoGenerate(configurationTextID);
        tableSchema.setPrimaryKey(new Column[]{configurationTextID});
    }

    public String getName() {
        return tableSchema.getName();
    }

    public SQLType[] allColumns() {
        // Five entries in add order. The three foreign keys are not included.
        return new SQLType[] {configurationTextID, iceID, optionID, resourceID, identifier};
    }
}
