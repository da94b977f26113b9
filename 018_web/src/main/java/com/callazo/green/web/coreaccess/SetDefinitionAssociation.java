package com.callazo.green.web.coreaccess;

import com.callazo.green.common.CJDataValueFormatException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.web.coreaccess.valuebinders.SetDefinitionValueBinder;
import com.callazo.green.web.coreaccess.valuebinders.ValueBinder;

import java.util.Map;

/**
 * An association with a set definition (the choices of a droplist), and the associations that use
 * it (by id), which are updated when the set changes.
 */
public interface SetDefinitionAssociation {

    SetDefinitionValueBinder getSetDefinitionValueBinder();

    Map getWhoUses();

    void addWhoUses(Association uses);

    void close();

    // as for every single-valued Association
    ValueBinder getValueBinder();

    String getId();

    String getExpression();

    String getLatestValue() throws CoreExpressionException;

    String getLastValue();

    void setReadOnly();

    boolean isInitialized();

    void setValue(String value) throws CJDataValueFormatException;

    ValidationDetails validate(String value);
}
