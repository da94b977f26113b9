/*
 * Represents one point list in memory and links it to an ICE, to an option, or to both, by ID.
 * Points are not held in memory: getPoints queries them by this list's ID on each call. Adding,
 * copying and deleting lists work through the point objects, which keeps the equipment version
 * bumps done by each point. Saves go through PointListMapper, with failures turned into
 * RuntimeException.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;
import com.callazo.salamander.foundation.datastore.definitions.PointDef;
import com.callazo.salamander.foundation.datastore.definitions.PointListDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ICEMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.OptionMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.PointListMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.PointMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.PointType;
import com.callazo.salamander.foundation.types.identifier.PointListIdentifier;

import java.util.List;
import java.util.Locale;

public class PointListDefInstance implements PointListDef {
    private SALCrossDatabase database;
    private long id;
    /**
     * Boxed like optionID so that null can mean no link; getICE and getOptionDef pass the value to
     * the mapper unchanged, including null.
     */
    private Long iceID;
    private PointListIdentifier identifier;
    private Long optionID;

    public PointListDefInstance(SALCrossDatabase database) {
        this.database = database;
    }

    public long getID() {
        return id;
    }

    public void setID(long id) {
        this.id = id;
    }

    public String getDBTableName() {
        return database.pointListTable.tableSchema.getName();
    }

    public Long getICEID() {
        return iceID;
    }

    public void setICEID(Long iceID) {
        this.iceID = iceID;
    }

    /**
     * Stores only the ID; the link reaches the database only on save.
     */
    public void setICE(ICEDef ice) {
        this.iceID = ice.getID();
    }

    public ICEDef getICE() {
        return ICEMapper.findByID(database, iceID);
    }

    public PointListIdentifier getIdentifier() {
        return identifier;
    }

    public void setIdentifier(PointListIdentifier identifier) {
        this.identifier = identifier;
    }

    public Long getOptionID() {
        return optionID;
    }

    public void setOptionID(Long optionID) {
        this.optionID = optionID;
    }

    public OptionDef getOptionDef() {
        return OptionMapper.findByID(database, optionID);
    }

    public void setOption(OptionDef optionDef) {
        this.optionID = optionDef.getID();
    }

    public void save() {
        try {
            PointListMapper.save(this.database, this);
        } catch (DatabaseException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Each point is deleted first, so each one bumps its equipment version. A failed point delete
     * is recorded but the loop goes on, and the list row is still removed. Any exception,
     * including one from getPoints or the list delete, makes the result false.
     */
    @Override
    public boolean delete() {
        boolean result = true;
        try {
            List<PointDef> points = getPoints();
            for (PointDef point : points) {
                if (!point.delete()) {
                    result = false;
                }
            }

            PointListMapper.delete(database, id);
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    /**
     * Creates the new list with the given ICE and option and this list's identifier, then copies
     * each current point into it using one locale for display names. If creating the list fails,
     * null is returned and no points are copied.
     */
    @Override
    public PointListDef copy(Locale locale, ICEDef iceDef, OptionDef optionDef) {
        PointListDef newPointList;
        try {
            newPointList = PointListMapper.createPointListDef(database, iceDef, optionDef, getIdentifier());
        } catch (DatabaseException e) {
            e.printStackTrace();
            return null;
        }

        List<PointDef> pointList = this.getPoints();

        for (PointDef pointDef : pointList) {
            newPointList.addPoint(pointDef.copy(locale, newPointList));
        }

        return newPointList;
    }

    @Override
    public List<PointDef> getPoints() {
        return PointMapper.findByPointListID(database, this.id);
    }

    @Override
    public PointDef addPoint(Locale locale, String displayName, PointType type, boolean isTrend, boolean isAlarm, boolean isShowOnGraphic) {
        try {
            return PointMapper.createPointDef(database, locale, displayName, type, isTrend, isAlarm, isShowOnGraphic, this);
        } catch (DatabaseException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void addPoint(PointDef point) {
        if (point.getPointListID() == null) {
            // Attaching and saving happen at once, so the point is stored as part of this list
            // when this call returns.
            point.setPointList(this);
            point.save();
        }
        // don't add point if it is already associated with a pointList
    }

    @Override
    public String toString() {
        return "id=" + id +
                " iceID=" + iceID +
                " identifier=" + identifier +
                " optionID=" + optionID;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof PointListDef)) {
            return false;
        }

        PointListDef otherObject = (PointListDef) object;

        // The identifier is compared with ==, while the nullable ICE and option IDs go through
        // areEqual.
        return otherObject.getID() == id &&
                SALDefinitionUtility.areEqual(otherObject.getICEID(), iceID) &&
                SALDefinitionUtility.areEqual(otherObject.getOptionID(), optionID) &&
                otherObject.getIdentifier() == identifier;
    }
}
