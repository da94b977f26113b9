/*
 * Defines the translation table, stored under the name i18n_text. Each row joins one i18n_key row
 * to one supported_locale row through two foreign keys and carries the translated variant text of
 * up to 1000 characters. Both referenced table objects must be constructed before this one, and
 * the foreign keys are kept in fields for callers that need them.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.tables;

import com.callazo.green.addonsupport.xdatabase.DatabaseSchema;
import com.callazo.green.addonsupport.xdatabase.ForeignKey;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.column.LongColumn;
import com.callazo.green.addonsupport.xdatabase.column.StringColumn;
import com.callazo.green.addonsupport.xdatabase.dsl.Column;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

public class I18NTranslationTable {
          public TableSchema tableSchema;

          public LongColumn i18nTextID;
          public LongColumn i18nKeyID;
          public StringColumn variant;
          public LongColumn supportedLocaleId;

          public ForeignKey localeIDForeignKey;
          public ForeignKey i18NForeignKey;


          I18NTranslationTable(DatabaseSchema schema, I18NKeyTable i18NKeyTable, SupportedLocaleTable supportedLocaleTable)
          {
              tableSchema = schema.addTable("i18n_text");
              i18nTextID = tableSchema.addLongColumn("i18n_text_id");
              i18nKeyID = tableSchema.addLongColumn("i18n_key_id");
              // variant allows up to 1000 characters, the same limit as key_text in i18n_key.
              variant= tableSchema.addStringColumn("variant", 1000);
              // The column name supportedlocaleid matches the key column name in supported_locale
              // and i18n_last_file.
              supportedLocaleId = tableSchema.addLongColumn("supportedlocaleid");
              tableSchema.setAutoGenerate(i18nTextID);
              tableSchema.setPrimaryKey(new Column[]{i18nTextID});
              i18NForeignKey = tableSchema.addForeignKey("fk_i18n_key_id", new Column[]{i18nKeyID}).references(new Column[]{i18NKeyTable.i18nKeyID});
              localeIDForeignKey = tableSchema.addForeignKey("fk_sup_loc_id", new Column[]{supportedLocaleId}).references(new Column[]{supportedLocaleTable.supportedLocaleID});
          }

    public SQLType[] allColumns() {
        return new SQLType[] {i18nTextID, i18nKeyID, variant, supportedLocaleId};
    }
}
