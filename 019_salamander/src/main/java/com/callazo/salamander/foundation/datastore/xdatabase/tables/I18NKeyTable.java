package com.callazo.salamander.foundation.datastore.xdatabase.tables;

import com.callazo.green.addonsupport.xdatabase.DatabaseSchema;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.column.LongColumn;
import com.callazo.green.addonsupport.xdatabase.column.StringColumn;
import com.callazo.green.addonsupport.xdatabase.dsl.Column;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

public class I18NKeyTable {
     public TableSchema tableSchema;

     public LongColumn i18nKeyID;
     public StringColumn generatedKey;
     public StringColumn keyText;

     I18NKeyTable(DatabaseSchema schema)
     {
         tableSchema=schema.addTable("i18n_key");
         i18nKeyID = tableSchema.addLongColumn("i18n_key_id");
         generatedKey = tableSchema.addStringColumn("generated_key", 64);
         keyText = tableSchema.addStringColumn("key_text", 1000);
         tableSchema.setAutoGenerate(i18nKeyID);
         tableSchema.setPrimaryKey(new Column[]{i18nKeyID});
     }

    /**
     * Returns the three columns in declaration order as a new array.
     */
    public SQLType[] allColumns() {
        return new SQLType[] {i18nKeyID, generatedKey, keyText};
    }

}
