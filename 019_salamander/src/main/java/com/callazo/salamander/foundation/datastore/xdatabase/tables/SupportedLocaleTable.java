package com.callazo.salamander.foundation.datastore.xdatabase.tables;

import com.callazo.green.addonsupport.xdatabase.AllowNull;
import com.callazo.green.addonsupport.xdatabase.DatabaseSchema;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.column.BoolColumn;
import com.callazo.green.addonsupport.xdatabase.column.LongColumn;
import com.callazo.green.addonsupport.xdatabase.column.StringColumn;
import com.callazo.green.addonsupport.xdatabase.dsl.Column;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

public class SupportedLocaleTable {

     public TableSchema tableSchema;

      public LongColumn supportedLocaleID;
      public StringColumn localeString;
      public BoolColumn defaultLocale;

      /**
       * This must be constructed before I18NTranslationTable and I18NLastFileTable, which read
       * supportedLocaleID in their constructors.
       */
      SupportedLocaleTable(DatabaseSchema schema)
      {
          tableSchema = schema.addTable("supported_locale");
          supportedLocaleID = tableSchema.addLongColumn("supportedlocaleid");
          localeString = tableSchema.addStringColumn("locale_string", 16, AllowNull.FALSE);
          // default_ is non-nullable, so every insert must set it. The seed row in createDatabase
          // sets it to true.
          defaultLocale = tableSchema.addBoolColumn("default_",  AllowNull.FALSE);
          tableSchema.setAutoGenerate(supportedLocaleID);
          tableSchema.setPrimaryKey(new Column[]{supportedLocaleID});
      }


    /**
     * Returns the three columns in declaration order as a new array.
     */
    public SQLType[] allColumns() {
        return new SQLType[] {supportedLocaleID, localeString, defaultLocale};
    }
}
