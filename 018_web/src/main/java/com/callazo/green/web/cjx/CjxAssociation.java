/*
 * Wraps a data source as a page association: reads fetch the data set from the value binder and
 * keep the result, writes pass the page's change set to the binder unless the association is
 * read-only, and validation is left to the binder.
 */
package com.callazo.green.web.cjx;

import com.callazo.green.common.CJDataValueFormatException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.ValidationDetails;
import com.callazo.green.web.coreaccess.valuebinders.ValueBinder;

/**
 * The association of a page's data island (a data set read and changed through a data source,
 * which is its value binder). It is writable unless set read-only.
 */
public class CjxAssociation extends Association {

    /**
     * The result of the last getLatestValue call; null until one is made.
     */
    private String lastValue;

    public CjxAssociation(String id, ValueBinder valueBinder) {
        setId(id);
        setValueBinder(valueBinder);
        setWritable();
    }

    public String getLatestValue() throws CoreExpressionException {
        lastValue = getValueBinder().getValue(this);
        return lastValue;
    }

    public String getLastValue() {
        return lastValue;
    }

    @Override
    public void setValue(String value) throws CJDataValueFormatException {
        // A read-only association refuses the change before the binder sees it.
        if (!isWritable()) {
            throw new CJDataValueFormatException("The data source \"" + getId() + "\" is not writable");
        }
        try {
            getValueBinder().setValue(this, value);
        } catch (Exception e) {
            throw new CJDataValueFormatException("The data source \"" + getId() + "\" could not take the changes: " + e);
        }
    }

    @Override
    public ValidationDetails validate(String value) {
        return getValueBinder().validate(this, value);
    }
}
