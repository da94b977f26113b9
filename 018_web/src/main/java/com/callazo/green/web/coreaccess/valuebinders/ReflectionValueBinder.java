/*
 * Reads and writes the properties of one target object by reflection, for page expressions of the
 * form prefix/name. property turns an association's expression into a property name, renamed by
 * the mapping when the name is in it. getValue, setValue and setupAssociation then look up getX or
 * isX, or setX(String), on the target's class. hasChanged reads the value again only when polling
 * and compares it with the association's last value.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Binds the expressions "prefix/name" of a page to the bean properties of an object (its getName
 * and setName(String) methods). The mapping, "name=property,...", renames the properties an
 * expression names; a name not in it is the property's name.
 */
public class ReflectionValueBinder extends ValueBinder implements NoCoreNodeValueBinder {

    private final String prefix;
    private final Object target;
    private final Map<String, String> properties = new HashMap<String, String>();

    public ReflectionValueBinder(String prefix, Object target, String mapping) {
        this.prefix = prefix;
        this.target = target;
        if (mapping != null) {
            // Pieces without '=' are skipped, as are pieces that start with it (an empty name).
            // Only the first '=' splits, so "a=b=c" maps a to "b=c".
            for (String pair : mapping.split(",")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    properties.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
        }
    }

    private String property(Association assoc) throws CoreExpressionException {
        String expression = assoc instanceof SingleValuedAssociation ? ((SingleValuedAssociation) assoc).getExpression() : null;
        // Only a SingleValuedAssociation carries an expression, so any other association fails
        // here, as does an expression outside the prefix. For example, prefix "cfg" with
        // "cfg/port" gives the name "port".
        if (expression == null || !expression.startsWith(prefix + "/")) {
            throw new CoreExpressionException("The expression " + expression + " does not start with " + prefix + "/");
        }
        String name = expression.substring(prefix.length() + 1);
        String mapped = properties.get(name);
        return mapped == null ? name : mapped;
    }

    private static String capitalized(String name) {
        return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    @Override
    public String getValue(Association assoc) throws CoreExpressionException {
        String property = property(assoc);
        try {
            Method getter;
            try {
                // getX is tried first and isX only when getX is missing, so a bean with both is
                // read through getX.
                getter = target.getClass().getMethod("get" + capitalized(property));
            } catch (NoSuchMethodException e) {
                getter = target.getClass().getMethod("is" + capitalized(property));
            }
            Object value = getter.invoke(target);
            return value == null ? null : value.toString();
        } catch (Exception e) {
            throw new CoreExpressionException("Cannot read " + property + " of " + target.getClass().getName() + ": " + e);
        }
    }

    @Override
    public void setValue(Association assoc, String value) throws CJException {
        String property = property(assoc);
        try {
            // Only a setter that takes a String is found, so setX(int) does not match; the value
            // is passed as given, null included.
            target.getClass().getMethod("set" + capitalized(property), String.class).invoke(target, value);
        } catch (Exception e) {
            throw new CJException("Cannot set " + property + " of " + target.getClass().getName() + ": " + e);
        }
    }

    /**
     * The association is writable when the bean has a setter for it.
     */
    @Override
    public void setupAssociation(Association assoc) {
        try {
            // Finding the setter is enough to decide writability. A bad expression also lands in
            // the catch and makes the association read-only.
            target.getClass().getMethod("set" + capitalized(property(assoc)), String.class);
            assoc.setWritable();
        } catch (Exception e) {
            assoc.setReadOnly();
        }
    }

    /**
     * A bean does not tell of its changes: it is read anew when polled.
     */
    @Override
    public boolean hasChanged(Association assoc, boolean pollForUpdates) {
        // Without polling, or for an association that keeps no last value, no change is reported.
        if (!pollForUpdates || !(assoc instanceof SingleValuedAssociation)) {
            return false;
        }
        try {
            String value = getValue(assoc);
            String last = ((SingleValuedAssociation) assoc).getLastValue();
            // Two nulls count as unchanged, and a read error counts as no change.
            return value == null ? last != null : !value.equals(last);
        } catch (CoreExpressionException e) {
            return false;
        }
    }
}
