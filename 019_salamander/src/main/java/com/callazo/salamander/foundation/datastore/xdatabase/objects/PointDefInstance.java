/*
 * Represents one point in memory: its type, trend, alarm and on-graphic flags, the point list it
 * belongs to, and a resource row that holds its display name per locale. The owning equipment is
 * reached indirectly, from the point list to its ICE or option and then to the equipment, and any
 * change to the point's values bumps that equipment's version. Update writes the display name to
 * the resource table straight away, then saves the point row through PointMapper. Delete removes
 * both the point row and its resource row.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;
import com.callazo.salamander.foundation.datastore.definitions.PointDef;
import com.callazo.salamander.foundation.datastore.definitions.PointListDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.PointListMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.PointMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ResourceMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.PointType;

import java.util.Locale;
import java.util.Objects;

public class PointDefInstance implements PointDef {
    private SALCrossDatabase database;
    private long id;
    /**
     * Key of the resource row holding the localized display names; getDisplayName and
     * setDisplayName use it for each locale, and delete removes that row together with the point.
     */
    private long resourceID;
    private PointType type;
    private boolean isTrend;
    private boolean isAlarmBoolean;
    private boolean showOnGraphic;
    /**
     * Boxed so that null can mean the point is in no point list; getPointList returns null without
     * a lookup in that case, and PointListDefInstance.addPoint only attaches points whose list ID
     * is null.
     */
    private Long pointListID;

    public PointDefInstance(SALCrossDatabase database) {
        this.database = database;
    }

    public long getID() {
        return id;
    }

    public void setID(long id) {
        this.id = id;
    }

    public String getDBTableName() {
        return database.pointTable.tableSchema.getName();
    }

    @Override
    public long getResourceID() {
        return resourceID;
    }

    @Override
    public void setResourceID(long resourceID) {
        this.resourceID = resourceID;
    }

    public PointType getType() {
        return type;
    }

    public void setType(PointType type) {
        this.type = type;
    }

    public boolean isTrend() {
        return isTrend;
    }

    public void setIsTrend(boolean trend) {
        isTrend = trend;
    }

    public boolean isAlarm() {
        return isAlarmBoolean;
    }

    public void setIsAlarm(boolean alarmBoolean) {
        isAlarmBoolean = alarmBoolean;
    }

    public boolean isShowOnGraphic() {
        return showOnGraphic;
    }

    public void setShowOnGraphic(boolean showOnGraphic) {
        this.showOnGraphic = showOnGraphic;
    }

    public Long getPointListID() {
        return pointListID;
    }

    public void setPointListID(Long pointListID) {
        this.pointListID = pointListID;
    }

    public PointListDef getPointList() {
        if (pointListID == null) {
            return null;
        }

        return PointListMapper.findByID(this.database, pointListID);
    }

    /**
     * Stores only the list's ID in memory; nothing is written until save is called.
     */
    public void setPointList(PointListDef pointList) {
        if (pointList == null) {
            this.pointListID = null;
        } else {
            this.pointListID = pointList.getID();
        }
    }

    public String getDisplayName(Locale locale) {
        return ResourceMapper.getResourceString(database, locale, getResourceID());
    }

    public void setDisplayName(Locale locale, String name) {
        ResourceMapper.setResourceString(database, locale, getResourceID(), name);
    }

    /**
     * Resolves the owner in two hops, trying the list's ICE first and its option only when the
     * list has no ICE. Example: a point whose list has iceID null and optionID set returns that
     * option's equipment, and with neither set it returns null.
     */
    public EquipmentDef getEquipment() {
        PointListDef pointList = getPointList();
        if (pointList == null) {
            return null;
        }

        ICEDef iceDef = pointList.getICE();
        if (iceDef != null) {
            return iceDef.getEquipment();
        }

        OptionDef option = pointList.getOptionDef();
        if (option != null) {
            return option.getEquipment();
        }

        return null;
    }

    @Override
    public void incrementEquipmentVersions() {
        EquipmentDef equipment = getEquipment();
        if (equipment != null) {
            equipment.incrementVersion();
        }
    }

    /**
     * Wraps DatabaseException in an unchecked RuntimeException, so a failed save propagates to the
     * caller.
     */
    public void save() {
        try {
            PointMapper.save(this.database, this);
        } catch (DatabaseException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean delete() {
        try {
            // Order is version bump, then point row, then resource row; if the point delete
            // throws, the resource row is kept and false is returned.
            incrementEquipmentVersions();
            PointMapper.delete(database, id);
            ResourceMapper.delete(database, resourceID);
            return true;
        } catch (DatabaseException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Unlike the permissions update, the version is bumped before any value is written, and the
     * display name is stored through ResourceMapper before the point row is saved. A failed save
     * therefore still leaves the version bumped and the new name stored.
     */
    @Override
    public void update(Locale locale, String displayName, PointType type, boolean isTrend, boolean isAlarm, boolean isShowOnGraphic) {
        // see if version needs to be updated
        if (shouldUpdateEquipmentVersion(locale, displayName, type, isTrend, isAlarm, isShowOnGraphic)) {
            incrementEquipmentVersions();
        }

        // set new values
        setDisplayName(locale, displayName);
        setType(type);
        setIsTrend(isTrend);
        setIsAlarm(isAlarm);
        setShowOnGraphic(isShowOnGraphic);

        // save pointDefInstance
        try {
            PointMapper.save(this.database, this);
        } catch (DatabaseException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * displayName must not be null, because equals is called on it. Only the name for the given
     * locale is compared, so a change in another locale's name is not seen here.
     */
    private boolean shouldUpdateEquipmentVersion(Locale locale, String displayName, PointType type, boolean isTrend,
                                                 boolean isAlarm, boolean isShowOnGraphic) {

        if (!displayName.equals(this.getDisplayName(locale))) {
            return true;
        } else if (type != this.getType()) {
            return true;
        } else if (isTrend != this.isTrend()) {
            return true;
        } else if (isAlarm != this.isAlarm()) {
            return true;
        } else if (isShowOnGraphic != this.isShowOnGraphic()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only the display name for the given locale is read, so the new point gets that one name and
     * no other locales. Failure is printed and returns null.
     */
    @Override
    public PointDef copy(Locale locale, PointListDef pointListDef) {
        PointDef newPoint;
        try {
            newPoint = PointMapper.createPointDef(database, locale, getDisplayName(locale), getType(), isTrend(), isAlarm(), isShowOnGraphic(), pointListDef);
        } catch (DatabaseException e) {
            e.printStackTrace();
            return null;
        }
        return newPoint;
    }

    @Override
    public String toString() {
        return "id=" + id +
                " resourceID=" + resourceID +
                " type='" + type + '\'' +
                " isTrend=" + isTrend +
                " isAlarmBoolean=" + isAlarmBoolean +
                " showOnGraphic=" + showOnGraphic +
                " pointListID=" + pointListID;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof PointDef)) {
            return false;
        }

        PointDef otherObject = (PointDef) object;

        // Points are equal only when the ID, the three flags, the list ID, the resource ID and the
        // type all match. hashCode uses the same seven fields, so equal points hash alike.
        return otherObject.getID() == id &&
                otherObject.isTrend() == isTrend &&
                otherObject.isAlarm() == isAlarmBoolean &&
                otherObject.isShowOnGraphic() == showOnGraphic &&
                SALDefinitionUtility.areEqual(otherObject.getPointListID(), pointListID) &&
                otherObject.getResourceID() == resourceID &&
                SALDefinitionUtility.areEqual(otherObject.getType(), type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, isTrend, isAlarmBoolean, showOnGraphic, pointListID, resourceID, type);
    }
}
