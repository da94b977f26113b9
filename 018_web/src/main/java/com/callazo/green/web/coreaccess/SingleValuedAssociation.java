/*
 * Holds one string value addressed by an expression. It reads and writes the value through its
 * ValueBinder and caches the last value read, which callers such as the binder's polling code
 * compare against.
 */
package com.callazo.green.web.coreaccess;

import com.callazo.green.common.CJDataValueFormatException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.web.coreaccess.valuebinders.ValueBinder;

public class SingleValuedAssociation extends Association {
    /**
     * Value type code, only stored and returned here.
     */
    protected short type;
    protected String absoluteExpression;
    /**
     * Set by getLatestValue and returned by getLastValue; null until the first read.
     */
    protected String lastValue;

    public SingleValuedAssociation(String id, ValueBinder valueBinder)
    {
        // This constructor leaves the expression null.
        this.setId(id);
        setValueBinder(valueBinder);
    }

    public SingleValuedAssociation(String id, String expression, ValueBinder valueBinder)
    {
        setId(id);
        setExpression(expression);
        setValueBinder(valueBinder);
    }

    public String getLatestValue() throws CoreExpressionException {
        // If the binder throws, the cached value is left unchanged.
        lastValue = getValueBinder().getValue(this);   
        return lastValue;
    }

    public String getLastValue() {
        return lastValue;
    }

    public short getValueType() {
        return type;
    }

    public final void setValueType(short type) {
        this.type = type;
    }

    public final String getExpression() {
        return absoluteExpression;
    }

    public final void setExpression(String expression) {
        absoluteExpression = expression;
    }

    public ValidationDetails validate(String value) {
        return getValueBinder().validate(this, value);
    }

    public void setValue(String value) throws CJDataValueFormatException {
        // Writes through the binder, then reads back through it, but the read-back result is not
        // stored in lastValue. An exception from either step becomes a CJDataValueFormatException
        // naming the expression and the value, as does a write to a non-writable association.
        if(isWritable()) {
            try {
                getValueBinder().setValue(this, value);
                getValueBinder().getValue(this);
            } catch(Exception ex) {
                throw new CJDataValueFormatException("The association \"" + getExpression() + "\"" + " could not handle the new value \"" + value + "\"" + "  " + ex);
            }
        } else {
            throw new CJDataValueFormatException("PrimitiveAssociation \"" + getExpression() + "\"" + " is not writable");
        }
    }
}
