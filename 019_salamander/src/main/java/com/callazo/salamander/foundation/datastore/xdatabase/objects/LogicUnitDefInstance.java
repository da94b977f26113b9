/*
 * Holds one logic unit row, an expression and a conversion method attached to an ICE record by id,
 * and persists it through LogicUnitMapper. No equipment is stored: getEquipment and version bumps
 * go through the ICE, which is fetched again on each call. update bumps versions only when the
 * expression or conversion method actually changes, then saves, and save writes no source-control
 * history.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.LogicUnitDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ICEMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.LogicUnitMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

public class LogicUnitDefInstance implements LogicUnitDef
{
    private SALCrossDatabase database;
    private long id;
    /**
     * The ICE id is a primitive, so an unset reference reads as 0 rather than null.
     */
    private long iceID;
    private String expression;
    private String conversionMethod;


    public LogicUnitDefInstance(SALCrossDatabase database) {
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
        return database.logicUnitTable.tableSchema.getName();
    }

    @Override
    public long getICEID() {
        return iceID;
    }

    @Override
    public void setICEID(long iceID) {
        this.iceID = iceID;
    }

    @Override
    public void setICE(ICEDef ice) {
        iceID = ice.getID();
    }

    @Override
    public ICEDef getICE() {
        return ICEMapper.findByID(database, iceID);
    }

    @Override
    public String getExpression() {
        return expression;
    }

    @Override
    public void setExpression(String expression) {
        this.expression = expression;
    }

    @Override
    public String getConversionMethod() {
        return conversionMethod;
    }

    @Override
    public void setConversionMethod(String conversionMethod) {
        this.conversionMethod = conversionMethod;
    }

    @Override
    public EquipmentDef getEquipment() {
        return getICE().getEquipment();
    }

    @Override
    public void incrementEquipmentVersions() {
        // Delegates to the ICE's own version increment rather than touching an equipment record
        // directly.
        getICE().incrementEquipmentVersions();
    }

    @Override
    public LogicUnitDef copy(ICEDef iceDef) {
        try {
            return LogicUnitMapper.createLogicUnitDef(this.database, getExpression(),
                    getConversionMethod(), iceDef);
        }
        catch (DatabaseException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void update(String expression, String conversionMethod) {
        // The check runs before the setters so that it compares against the old values.
        boolean shouldUpdateEquipmentVersion = shouldUpdateEquipmentVersion(expression, conversionMethod);
        if (shouldUpdateEquipmentVersion) {
            incrementEquipmentVersions();
        }

        setExpression(expression);
        setConversionMethod(conversionMethod);

        save();
    }

    /**
     * Example: an old expression "a*2" and a new one "a*3" give true, and then the conversion
     * method is not checked. Both arguments must be non-null, since equals is called on them.
     */
    private boolean shouldUpdateEquipmentVersion(String expression, String conversionMethod) {
        if(!expression.equals(getExpression())) {
            return true;
        }
        if(!conversionMethod.equals(getConversionMethod())) {
            return true;
        }
        return false;
    }

    @Override
    public void save() {
        try {
            LogicUnitMapper.save(database, this);
        } catch (DatabaseException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean delete() {
        try {
            // The version bump runs before the delete and is not undone if the delete throws; in
            // that case the method returns false.
            incrementEquipmentVersions();
            LogicUnitMapper.delete(database, id);
            return true;
        }
        catch (DatabaseException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public String toString() {
        return "id=" + id +
                " iceID=" + iceID +
                " expression='" + expression + '\'' +
                " conversionMethod='" + conversionMethod + '\'';
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof LogicUnitDef)) return false;
        LogicUnitDef otherObject = (LogicUnitDef) object;
        // Equal when the id, ICE id, expression and conversion method all match, against any
        // LogicUnitDef implementation.
        return (otherObject.getID() == id)
                && (otherObject.getICEID() == iceID)
                && (SALDefinitionUtility.areEqual(otherObject.getExpression(), expression))
                && (SALDefinitionUtility.areEqual(otherObject.getConversionMethod(), conversionMethod));
    }

}
