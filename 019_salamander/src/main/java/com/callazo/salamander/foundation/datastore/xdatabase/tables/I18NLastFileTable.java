package com.callazo.salamander.foundation.datastore.xdatabase.tables;

import com.callazo.green.addonsupport.xdatabase.DatabaseSchema;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.column.BlobColumn;
import com.callazo.green.addonsupport.xdatabase.column.LongColumn;
import com.callazo.green.addonsupport.xdatabase.dsl.Column;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

public class I18NLastFileTable {
     public TableSchema tableSchema;

     public LongColumn i18nLastFileID;
     public BlobColumn data;
     public LongColumn supportedLocaleID;

     I18NLastFileTable(DatabaseSchema schema, SupportedLocaleTable supportedLocaleTable)
     {
         tableSchema = schema.addTable("i18n_last_file");
         i18nLastFileID = tableSchema.addLongColumn("i18n_last_file_id");
         data = tableSchema.addBlobColumn("data_");
         supportedLocaleID = tableSchema.addLongColumn("supportedlocaleid");
         tableSchema.setAutoGenerate(i18nLastFileID);
         tableSchema.setPrimaryKey(new Column[]{i18nLastFileID});
         // The foreign key result is not kept in a field, unlike in the other i18n tables, so
         // callers cannot reach this constraint through the object.
         tableSchema.addForeignKey("fk_supported_locale_id", new Column[]{supportedLocaleID}).references(new Column[]{supportedLocaleTable.supportedLocaleID});
     }

    /**
     * Returns the id, blob and locale columns in declaration order as a new array.
     */
    public SQLType[] allColumns() {
        return new SQLType[] {i18nLastFileID, data, supportedLocaleID};
    }

}
