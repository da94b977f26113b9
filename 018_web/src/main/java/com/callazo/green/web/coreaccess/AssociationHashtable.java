package com.callazo.green.web.coreaccess;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

/**
 * The associations of a page, found by id and by the expression they were registered for (the
 * expression key of a single-valued or set definition association).
 */
public class AssociationHashtable {

    private final Hashtable<String, Association> byId = new Hashtable<String, Association>();
    private final Map<String, Association> byExpression = new Hashtable<String, Association>();

    private static String expressionOf(Association assoc) {
        if (assoc instanceof SingleValuedAssociation) {
            return ((SingleValuedAssociation) assoc).getExpression();
        }
        if (assoc instanceof SetDefinitionAssociation) {
            return ((SetDefinitionAssociation) assoc).getExpression();
        }
        return null;
    }

    /**
     * Adds the association; one of the same id is replaced.
     */
    public synchronized void put(Association assoc) {
        Association old = byId.put(assoc.getId(), assoc);
        if (old != null) {
            String oldExpression = expressionOf(old);
            if (oldExpression != null && byExpression.get(oldExpression) == old) {
                byExpression.remove(oldExpression);
            }
        }
        String expression = expressionOf(assoc);
        if (expression != null) {
            byExpression.put(expression, assoc);
        }
    }

    public synchronized Association getById(String id) {
        return id == null ? null : byId.get(id);
    }

    public synchronized Association getByExpression(String expression) {
        return expression == null ? null : byExpression.get(expression);
    }

    /**
     * @return the association removed, or null if none had that id
     */
    public synchronized Association removeById(String id) {
        Association assoc = id == null ? null : byId.remove(id);
        if (assoc != null) {
            String expression = expressionOf(assoc);
            if (expression != null && byExpression.get(expression) == assoc) {
                byExpression.remove(expression);
            }
        }
        return assoc;
    }

    public synchronized Enumeration<Association> elements() {
        return new Hashtable<String, Association>(byId).elements();
    }

    public synchronized void clear() {
        byId.clear();
        byExpression.clear();
    }

    @Override
    public synchronized String toString() {
        return byId.values().toString();
    }
}
