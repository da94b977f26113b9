/*
 * Declares a category of ICE definitions owned by one equipment, carrying CCN properties, a
 * localized display name, a sort order and flags for multi-select, specification, engineering and
 * publishing. getICE lists its member ICE definitions, with an overload that takes SalPreferences,
 * and copy builds the category for another equipment. As an EquipmentDescendant it exposes the
 * owning equipment and incrementEquipmentVersions.
 */
package com.callazo.salamander.foundation.datastore.definitions;

import com.callazo.salamander.foundation.connection.SalPreferences;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.ICECategoryDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import java.util.List;
import java.util.Locale;

/**
 * Definition of a library record; the members are those its database implementation
 * (ICECategoryDefInstance) provides.
 */
public interface ICECategoryDef extends CcnPropertiesDef.CCNPropertyContainer, Identifiable, EquipmentDescendant, Sortable {

    long getID();

    void setID(long id);

    String getDBTableName();

    boolean isMultiSelect();

    void setIsMultiSelect(boolean multiselect);

    long getEquipmentID();

    void setEquipmentID(long equipmentID);

    EquipmentDef getEquipment();

    void setEquipment(EquipmentDef equipmentDef);

    long getResourceID();

    void setResourceID(long resourceID);

    long getSortOrder();

    void setSortOrder(long sortOrder);

    boolean isShowInSpec();

    void setShowInSpec(boolean showInSpec);

    boolean isShowInEngineering();

    void setShowInEngineering(boolean showInEngineering);

    boolean isPublish();

    void setPublish(boolean publish);

    /**
     * The second flag corresponds to publishChildren in update.
     */
    void setPublish(boolean publish, boolean includeChildren);

    List<ICEDef> getICE();

    List<ICEDef> getICE(SalPreferences salPreferences);

    String getDisplayName(Locale locale);

    void setDisplayName(Locale locale, String displayName);

    /**
     * Sets every editable field at once, writing the display name of the given locale only.
     */
    void update(Locale locale, String displayName, boolean isMultiSelect, long sortOrder, boolean showInSpec, boolean showInEngineering, boolean publish, boolean publishChildren);

    void save();

    boolean delete();

    /**
     * Takes a locale, the target equipment and copySortOrder, the same shape as OptionDef.copy
     * with an ICE in place of the equipment.
     */
    ICECategoryDef copy(Locale locale, EquipmentDef equipmentDef, boolean copySortOrder);

    void incrementEquipmentVersions();
}
