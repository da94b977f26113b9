/*
 * Declares one point of a point list: a PointType, trend, alarm and show-on-graphic flags, and a
 * localized display name backed by a resource id. It refers to its list through a boxed point list
 * id and an object, and copy places a duplicate in another list.
 */
package com.callazo.salamander.foundation.datastore.definitions;

import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.PointDef;
import com.callazo.salamander.foundation.datastore.definitions.PointListDef;
import com.callazo.salamander.foundation.types.PointType;
import java.util.Locale;

/**
 * Definition of a library record; the members are those its database implementation
 * (PointDefInstance) provides.
 */
public interface PointDef extends Identifiable, EquipmentDescendant {

    long getID();

    void setID(long id);

    String getDBTableName();

    long getResourceID();

    void setResourceID(long resourceID);

    PointType getType();

    void setType(PointType type);

    boolean isTrend();

    void setIsTrend(boolean trend);

    boolean isAlarm();

    void setIsAlarm(boolean alarmBoolean);

    boolean isShowOnGraphic();

    void setShowOnGraphic(boolean showOnGraphic);

    /**
     * A boxed Long while the point's own id is a primitive long, so the type admits a point with
     * no list.
     */
    Long getPointListID();

    void setPointListID(Long pointListID);

    PointListDef getPointList();

    void setPointList(PointListDef pointList);

    String getDisplayName(Locale locale);

    void setDisplayName(Locale locale, String name);

    EquipmentDef getEquipment();

    void incrementEquipmentVersions();

    void save();

    boolean delete();

    /**
     * The flag order here (trend, alarm, show on graphic) is the same as in PointListDef.addPoint.
     */
    void update(Locale locale, String displayName, PointType type, boolean isTrend, boolean isAlarm, boolean isShowOnGraphic);

    PointDef copy(Locale locale, PointListDef pointListDef);
}
