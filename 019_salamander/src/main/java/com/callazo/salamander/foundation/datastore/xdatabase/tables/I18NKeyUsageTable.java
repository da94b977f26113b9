/*
 * Defines the i18n_key_usage table, which records where a translation key is used. Each row names
 * a parent table and a parent row id, points through foreign keys to an i18n_key row, and
 * optionally to an equipment row. The constructor reads key columns from the EquipmentTable and
 * I18NKeyTable objects it is given, so both must be built first.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.tables;

import com.callazo.green.addonsupport.xdatabase.AllowNull;
import com.callazo.green.addonsupport.xdatabase.DatabaseSchema;
import com.callazo.green.addonsupport.xdatabase.ForeignKey;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.column.LongColumn;
import com.callazo.green.addonsupport.xdatabase.column.StringColumn;
import com.callazo.green.addonsupport.xdatabase.dsl.Column;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

public class I18NKeyUsageTable {

    public TableSchema tableSchema;

    public LongColumn i18nKeyUsageID;
    public StringColumn parentTable;
    public LongColumn parentID;
    public LongColumn i18nKeyID;
    public LongColumn equipmentID;
    public ForeignKey keyForeignKey;
    public ForeignKey equipmentForeignKey;

    I18NKeyUsageTable(DatabaseSchema schema, EquipmentTable equipmentTable, I18NKeyTable i18NKeyTable)
    {
        tableSchema = schema.addTable("i18n_key_usage");
        i18nKeyUsageID = tableSchema.addLongColumn("i18n_key_usage_id");
        // parent_table and parent_id carry no foreign key, so nothing in this schema checks that
        // the named row exists.
        parentTable = tableSchema.addStringColumn("parent_table", 64);
        parentID = tableSchema.addLongColumn("parent_id");
        i18nKeyID = tableSchema.addLongColumn("i18n_key_id");
        // equipment_id is the only column here explicitly allowed to be null, so a usage need not
        // belong to any equipment row, while its foreign key still applies whenever a value is
        // present.
        equipmentID = tableSchema.addLongColumn("equipment_id", AllowNull.TRUE);
        tableSchema.setAutoGenerate(i18nKeyUsageID);
        tableSchema.setPrimaryKey(new Column[]{i18nKeyUsageID});
        equipmentForeignKey = tableSchema.addForeignKey("fk_equipment_id7", new Column[]{equipmentID}).references(new Column[]{equipmentTable.equipmentID});
        // Every usage row's i18n_key_id must match an existing i18n_key row under this constraint.
        keyForeignKey =  tableSchema.addForeignKey("fk_i18n_key1", new Column[]{i18nKeyID}).references(new Column[]{i18NKeyTable.i18nKeyID});
    }

    public SQLType[] allColumns() {
        return new SQLType[] {i18nKeyUsageID, parentTable, parentID, i18nKeyID, equipmentID};
    }

}
