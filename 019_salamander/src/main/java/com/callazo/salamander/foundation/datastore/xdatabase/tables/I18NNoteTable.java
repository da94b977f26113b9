package com.callazo.salamander.foundation.datastore.xdatabase.tables;

import com.callazo.green.addonsupport.xdatabase.DatabaseSchema;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.column.LongColumn;
import com.callazo.green.addonsupport.xdatabase.column.StringColumn;
import com.callazo.green.addonsupport.xdatabase.dsl.Column;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

public class I18NNoteTable {
         public TableSchema tableSchema;

         public LongColumn i18nNoteID;
         public StringColumn text;
         public LongColumn keyID;

         I18NNoteTable(DatabaseSchema schema, I18NKeyTable i18NKeyTable) {
             tableSchema = schema.addTable("i18n_note");
             i18nNoteID = tableSchema.addLongColumn("i18n_note_id");
             text = tableSchema.addStringColumn("text", 512);
             keyID= tableSchema.addLongColumn("i18n_key_id");
             // The foreign key is added here before the primary key is set, and the result is not
             // stored. Callers only reach the link through the keyID column.
             tableSchema.addForeignKey("fk_i18n_key", new Column[]{keyID}).references(new Column[]{i18NKeyTable.i18nKeyID});
             tableSchema.setAutoGenerate(i18nNoteID);
             tableSchema.setPrimaryKey(new Column[]{i18nNoteID});

         }

    public SQLType[] allColumns() {
        return new SQLType[] {i18nNoteID, text, keyID};
    }

}
