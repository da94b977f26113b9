/*
 * A named BACview screen of an equipment definition, marked as a system screen or not, holding a
 * place in an ordered list through Sortable. Its BACview texts are returned as a list; copy takes
 * the target equipment and a flag about the sort order.
 */
package com.callazo.salamander.foundation.datastore.definitions;

import com.callazo.salamander.foundation.datastore.definitions.BacviewScreenDef;
import com.callazo.salamander.foundation.datastore.definitions.BacviewTextDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import java.util.List;

/**
 * Definition of a library record; the members are those its database implementation
 * (BacviewScreenDefInstance) provides.
 */
public interface BacviewScreenDef extends Identifiable, EquipmentDescendant, Sortable {

    long getID();

    void setID(long id);

    String getDBTableName();

    boolean isSystemScreen();

    void setSystemScreen(boolean systemScreen);

    long getEquipmentID();

    void setEquipmentID(long equipmentID);

    void setEquipment(EquipmentDef equipmentDef);

    EquipmentDef getEquipment();

    /**
     * This getter and setSortOrder also satisfy Sortable. The order is a long, so screens are
     * ranked by number, not by name.
     */
    long getSortOrder();

    void setSortOrder(long sortOrder);

    String getScreenName();

    void setScreenName(String screenName);

    /**
     * Takes the screen name, the system flag and the sort order together, the same three values
     * the separate setters change.
     */
    void update(String screenName, boolean isSystemScreen, long sortOrder);

    void save();

    boolean delete();

    BacviewScreenDef copy(EquipmentDef equipmentDef, boolean copySortOrder);

    List<BacviewTextDef> getBacviewText();

    void incrementEquipmentVersions();
}
