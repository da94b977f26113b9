/*
 * A read-only single-valued association whose elements come from a SetDefinitionValueBinder rather
 * than an ordinary value binder. It records the associations that use it, keyed by id, so a change
 * to it can be passed on to each of them.
 */
package com.callazo.green.web.coreaccess;

import com.callazo.green.common.CJDataValueFormatException;
import com.callazo.green.web.coreaccess.valuebinders.ControlProgramSetDefValueBinder;
import com.callazo.green.web.coreaccess.valuebinders.ScreenFilesSetDefValueBinder;
import com.callazo.green.web.coreaccess.valuebinders.SetDefinitionValueBinder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SingleValuedSetDefinitionAssociation extends SingleValuedAssociation implements SetDefinitionAssociation {
    private SetDefinitionValueBinder setDefinitionValueBinder;
    /**
     * Keyed by association id, so adding another association with the same id replaces the entry.
     * Guarded by its own monitor.
     */
    Map whoUses=new HashMap();

    public SingleValuedSetDefinitionAssociation(String id, String expression, SetDefinitionValueBinder setDefinitionValueBinder) {
        // The ordinary value binder is null; values come from the set-definition binder instead.
        super(id, null);
        this.setDefinitionValueBinder = setDefinitionValueBinder;
        setReadOnly();
        setExpression(expression);
    }

    public Map getWhoUses()
    {
        synchronized(whoUses) {
            // The copy is taken while the lock is held, so callers may iterate the returned map
            // freely; it does not reflect later additions.
            return Collections.unmodifiableMap(new HashMap(whoUses));
        }
    }

    public void addWhoUses(Association uses)
    {
        synchronized(whoUses) {
            // Null users are ignored.
            if (uses!=null)
                whoUses.put(uses.getId(), uses);
        }
    }

    public SetDefinitionValueBinder getSetDefinitionValueBinder() {
        return setDefinitionValueBinder;
    }

    public void close() {
        // Only the two binder types known here are closed; any other set-definition binder is left
        // as it is.
        SetDefinitionValueBinder setDefValueBinder = getSetDefinitionValueBinder();
        if(setDefValueBinder != null) {
            if (setDefValueBinder instanceof ControlProgramSetDefValueBinder) {
                ((ControlProgramSetDefValueBinder) setDefValueBinder).close();
            }
            else if(setDefValueBinder instanceof ScreenFilesSetDefValueBinder) {
                ((ScreenFilesSetDefValueBinder) setDefValueBinder).close();
            }
        }
    }
    
    public ValidationDetails validate(String value) {
        return ValidationDetails.VALID;
    }

    /**
     * Writes are silently discarded, so unlike the inherited setValue this never throws for a
     * read-only association.
     */
    public void setValue(String value) throws CJDataValueFormatException {
    }

    
    public String toString() {
        // Appends the elements the set-definition binder currently reports for this association.
        return super.toString()+" "+setDefinitionValueBinder.getElements(this).toString();
    }
}
