/*
 * Declares a logic unit that belongs to one ICE and holds an expression string and a conversion
 * method name. update sets both together, and copy attaches the same unit to another ICE.
 */
package com.callazo.salamander.foundation.datastore.definitions;

import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.LogicUnitDef;

/**
 * Definition of a library record; the members are those its database implementation
 * (LogicUnitDefInstance) provides.
 */
public interface LogicUnitDef extends Identifiable, EquipmentDescendant {

    long getID();

    void setID(long id);

    String getDBTableName();

    /**
     * A primitive long here, whereas IceHelpDef and PointListDef give the ICE id as a boxed Long.
     */
    long getICEID();

    void setICEID(long iceID);

    void setICE(ICEDef ice);

    ICEDef getICE();

    String getExpression();

    void setExpression(String expression);

    String getConversionMethod();

    void setConversionMethod(String conversionMethod);

    EquipmentDef getEquipment();

    void incrementEquipmentVersions();

    LogicUnitDef copy(ICEDef iceDef);

    void update(String expression, String conversionMethod);

    void save();

    boolean delete();
}
