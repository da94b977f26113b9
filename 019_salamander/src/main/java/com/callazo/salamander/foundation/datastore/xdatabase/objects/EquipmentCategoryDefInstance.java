/*
 * Holds one equipment-category row in memory and writes it through EquipmentCategoryMapper to the
 * SALCrossDatabase given to the constructor. Setters only change fields; nothing reaches the
 * database until save, update or the two-argument setPublish runs. The display name is not kept
 * here but read and written through ResourceMapper by resourceID, so that id must be set before
 * the display-name methods are used. The equipment in the category is looked up by this row's id
 * on each call, and both delete and the cascading publish walk that list.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.salamander.foundation.connection.SalPreferences;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentCategoryDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentCategoryMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ResourceMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.util.List;
import java.util.Locale;

@SuppressWarnings("unused")
public class EquipmentCategoryDefInstance implements EquipmentCategoryDef {
    private SALCrossDatabase database;
    private long id;
    private String referenceName;
    private Locale locale;
    private long sortOrder;
    private boolean publish;
    private long resourceID;

    public EquipmentCategoryDefInstance(SALCrossDatabase database) {
        this.database = database;
    }

    @Override
    public long getID() {
        return id;
    }

    public void setID(long id) {
        this.id = id;
    }

    @Override
    public String getDBTableName() {
        // The name comes from the shared table schema, not from this row, so it is the same for
        // every instance on one database.
        return database.equipmentCategoryTable.tableSchema.getName();
    }

    @Override
    public String getReferenceName() {
        return referenceName;
    }

    @Override
    public void setReferenceName(String referenceName) {
        this.referenceName = referenceName;
    }

    @Override
    public long getSortOrder() {
        return sortOrder;
    }

    @Override
    public void setSortOrder(long sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    public boolean isPublish() {
        return publish;
    }

    @Override
    public void setPublish(boolean publish) {
        this.publish = publish;
    }

    @Override
    public long getResourceID() {
        return resourceID;
    }

    @Override
    public void setResourceID(long resourceID) {
        this.resourceID = resourceID;
    }

    /**
     * Sets the flag, pushes the same publish and includeChildren values to every equipment in this
     * category, then saves this row. A DatabaseException is rethrown unchecked, so callers learn
     * that the save did not happen.
     */
    @Override
    public void setPublish(boolean publish, boolean includeChildren) {
        setPublish(publish);

        if (includeChildren) {
            // The list is fetched fresh from EquipmentMapper, so equipment added since the last
            // call is included.
            List<EquipmentDef> equipmentList = getEquipmentList();

            // includeChildren is always true inside this branch, so each equipment is asked to
            // cascade the flag on to its own children.
            for (EquipmentDef equipmentDef : equipmentList)
                equipmentDef.setPublish(publish, includeChildren);
        }

        try {
            // The category is saved only after every child has been updated; if a child throws,
            // this row is not saved, although its in-memory flag has already changed.
            EquipmentCategoryMapper.save(database, this);
        } catch (DatabaseException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getDisplayName(Locale locale) {
        // Looked up on every call; nothing is cached on this object.
        return ResourceMapper.getResourceString(database, locale, getResourceID());
    }

    @Override
    public void setDisplayName(Locale locale, String displayName) {
        // This writes to the resource store at once, apart from save(), so in update the new name
        // is stored even if a later step fails.
        ResourceMapper.setResourceString(database, locale, getResourceID(), displayName);
    }

    @Override
    public void update(String referenceName, Locale locale, String displayName, long sortOrder, boolean publish, boolean publishChildren) {
        setReferenceName(referenceName);
        setDisplayName(locale, displayName);
        setSortOrder(sortOrder);
        // setPublish saves the row here, already holding the new reference name and sort order set
        // above; the save on the next line writes the same values again.
        setPublish(publish, publishChildren);
        save();
    }

    @Override
    public void save() {
        try {
            EquipmentCategoryMapper.save(database, this);
        } catch (DatabaseException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean delete() {
        // Stays true only when every child delete reports success and both mapper deletes
        // complete.
        boolean result = true;

        try {
            for (EquipmentDef equipmentDef : getEquipmentList()) {
                // A failed child delete does not stop the loop, and the category row is still
                // deleted afterwards.
                if (!equipmentDef.delete())
                    result = false;
            }

            // The category row goes before its resource; if the resource delete throws, the
            // category is already gone and the result is false.
            EquipmentCategoryMapper.delete(database, id);
            ResourceMapper.delete(database, resourceID);
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    @Override
    public List<EquipmentDef> getEquipmentList() {
        // Unfiltered list by category id, used by delete and the cascading publish; getEquipment
        // instead hands salPreferences to a different finder.
        return EquipmentMapper.findByEquipmentCategory(database, id);
    }

    @Override
    public List<EquipmentDef> getEquipment(SalPreferences salPreferences) {
        return EquipmentMapper.findByCategory(database, id, salPreferences);
    }

    @Override
    public String toString() {
        return "id=" + id +
                " referenceName='" + referenceName + '\'' +
                " resourceID=" + resourceID +
                " publish=" + publish +
                " sortOrder=" + sortOrder +
                " locale=" + locale;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof EquipmentCategoryDef))
            return false;
        EquipmentCategoryDef otherObject = (EquipmentCategoryDef) object;
        // The display text is not compared, so two categories with the same resourceID are equal
        // here even if other code has changed the stored name.
        return otherObject.getID() == id &&
                SALDefinitionUtility.areEqual(otherObject.getReferenceName(), referenceName) &&
                otherObject.getSortOrder() == sortOrder &&
                otherObject.isPublish() == publish &&
                otherObject.getResourceID() == resourceID;
    }
}
