/*
 * Declares a sortable, publishable equipment category that carries a resource-backed display name
 * per locale and lists the equipment definitions filed under it. Its id, table name and sort order
 * members restate those of Identifiable and Sortable.
 */
package com.callazo.salamander.foundation.datastore.definitions;

import com.callazo.salamander.foundation.connection.SalPreferences;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import java.util.List;
import java.util.Locale;

/**
 * Definition of a library record; the members are those its database implementation
 * (EquipmentCategoryDefInstance) provides.
 */
public interface EquipmentCategoryDef extends Identifiable, Sortable {

    long getID();

    void setID(long id);

    String getDBTableName();

    String getReferenceName();

    void setReferenceName(String referenceName);

    long getSortOrder();

    void setSortOrder(long sortOrder);

    boolean isPublish();

    void setPublish(boolean publish);

    long getResourceID();

    void setResourceID(long resourceID);

    /**
     * Overload of setPublish with a second flag, includeChildren, which matches the
     * publishChildren argument of update.
     */
    void setPublish(boolean publish, boolean includeChildren);

    String getDisplayName(Locale locale);

    void setDisplayName(Locale locale, String displayName);

    /**
     * Sets the reference name, one locale's display name, the sort order and the publish state in
     * a single call.
     */
    void update(String referenceName, Locale locale, String displayName, long sortOrder, boolean publish, boolean publishChildren);

    void save();

    boolean delete();

    List<EquipmentDef> getEquipmentList();

    List<EquipmentDef> getEquipment(SalPreferences salPreferences);
}
