/*
 * Declares a list of points attached to an ICE or an option through boxed Long ids and named by a
 * PointListIdentifier. addPoint either builds a point from a display name, type and flags or adds
 * an existing PointDef, and getPoints returns the members. It is not an EquipmentDescendant,
 * unlike the PointDef entries it holds.
 */
package com.callazo.salamander.foundation.datastore.definitions;

import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;
import com.callazo.salamander.foundation.datastore.definitions.PointDef;
import com.callazo.salamander.foundation.datastore.definitions.PointListDef;
import com.callazo.salamander.foundation.types.PointType;
import com.callazo.salamander.foundation.types.identifier.PointListIdentifier;
import java.util.List;
import java.util.Locale;

/**
 * Definition of a library record; the members are those its database implementation
 * (PointListDefInstance) provides.
 */
public interface PointListDef extends Identifiable {

    long getID();

    void setID(long id);

    String getDBTableName();

    Long getICEID();

    void setICEID(Long iceID);

    void setICE(ICEDef ice);

    ICEDef getICE();

    PointListIdentifier getIdentifier();

    void setIdentifier(PointListIdentifier identifier);

    Long getOptionID();

    void setOptionID(Long optionID);

    OptionDef getOptionDef();

    void setOption(OptionDef optionDef);

    void save();

    boolean delete();

    PointListDef copy(Locale locale, ICEDef iceDef, OptionDef optionDef);

    List<PointDef> getPoints();

    /**
     * Returns the point it builds; the overload below takes an existing PointDef and returns
     * nothing.
     */
    PointDef addPoint(Locale locale, String displayName, PointType type, boolean isTrend, boolean isAlarm, boolean isShowOnGraphic);

    void addPoint(PointDef point);
}
