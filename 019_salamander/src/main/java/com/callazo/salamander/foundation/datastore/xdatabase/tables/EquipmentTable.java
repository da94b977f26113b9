package com.callazo.salamander.foundation.datastore.xdatabase.tables;

import com.callazo.green.addonsupport.xdatabase.AllowNull;
import com.callazo.green.addonsupport.xdatabase.DatabaseSchema;
import com.callazo.green.addonsupport.xdatabase.ForeignKey;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.column.BoolColumn;
import com.callazo.green.addonsupport.xdatabase.column.LongColumn;
import com.callazo.green.addonsupport.xdatabase.column.ShortColumn;
import com.callazo.green.addonsupport.xdatabase.column.StringColumn;
import com.callazo.green.addonsupport.xdatabase.dsl.Column;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

public class EquipmentTable {
        public TableSchema tableSchema;

      public LongColumn equipmentID;
      public StringColumn referenceName;
      public ShortColumn resourceID;
      public LongColumn equipmentCategoryID;
      public ShortColumn sortOrder;
      public StringColumn majorVersion;
      public StringColumn minorVersion;
      public BoolColumn showInSpec;
      public BoolColumn showInEngineering;
      public StringColumn icon;
      public BoolColumn publish;
      public BoolColumn markForZn;
      public BoolColumn internationalize;
      public BoolColumn useUnitaryNaming;
      public StringColumn restriction;

      public ForeignKey equipmentCategoryForeignKey;

      /**
       * The constructor is package-private, so only code in this package, such as
       * SALCrossDatabase, can attach this table to a schema.
       */
      EquipmentTable(DatabaseSchema schema, EquipmentCategoryTable equipmentCategoryTable)
      {
          tableSchema=schema.addTable("equipment");
          equipmentID = tableSchema.addLongColumn("equipment_id");
          // reference_name is the only column here explicitly marked non-nullable, with a
          // 255-character limit. Columns added without an AllowNull argument take whatever default
          // the library applies.
          referenceName = tableSchema.addStringColumn("reference_name", 255, AllowNull.FALSE);
          resourceID = tableSchema.addShortColumn("resource_id");
          equipmentCategoryID= tableSchema.addLongColumn("equipment_cat_id");
          sortOrder = tableSchema.addShortColumn("sort_order");
          majorVersion=tableSchema.addStringColumn("major_version", 5);
          minorVersion=tableSchema.addStringColumn("version_", 10);
          showInSpec = tableSchema.addBoolColumn("show_in_spec");
          showInEngineering = tableSchema.addBoolColumn("showinengineering");
          icon = tableSchema.addStringColumn("icon", 255);
          publish= tableSchema.addBoolColumn("publish");
          markForZn = tableSchema.addBoolColumn("mark_for_zn");
          internationalize = tableSchema.addBoolColumn("internationalize");
          useUnitaryNaming = tableSchema.addBoolColumn("use_unitary_naming");
          // restriction is explicitly nullable and holds at most 6 characters.
          restriction = tableSchema.addStringColumn("restriction", 6, AllowNull.TRUE);

          // The referenced column comes from the passed category table object, so that object must
          // already be constructed and non-null here or this line fails.
          equipmentCategoryForeignKey = tableSchema.addForeignKey("fk_equipment_category_id", new Column[]{equipmentCategoryID}).references(new Column[]{equipmentCategoryTable.equipmentCategoryID});
          tableSchema.setAutoGenerate(equipmentID);
          tableSchema.setPrimaryKey(new Column[]{equipmentID});

      }

      public String getName() {
          return tableSchema.getName();
      }

    /**
     * A fresh array is built on each call, in field declaration order, so a caller that reorders
     * or overwrites entries does not affect later calls.
     */
    public SQLType[] allColumns() {
        return new SQLType[] {equipmentID, referenceName, resourceID, equipmentCategoryID, sortOrder, majorVersion, minorVersion, showInSpec, showInEngineering, icon, publish, markForZn, internationalize, useUnitaryNaming, restriction};
    }
}
