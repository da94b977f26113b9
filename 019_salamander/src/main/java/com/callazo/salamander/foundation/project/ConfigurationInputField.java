package com.callazo.salamander.foundation.project;

import java.util.ArrayList;
import java.util.List;

/**
 * One editable value of a configuration text: the input's name, its value, the logic expressions
 * it sets (one or more "MICROBLOCK/PROPERTY"), how the value is put into them (the behavior:
 * "replace", "prepend" or "append") and whether it changes microblock reference names, which must
 * be done after every other field.
 */
public class ConfigurationInputField {
    private String name = "";
    private String value;
    private String behavior = "replace";
    private boolean modifiesReferenceName;
    private final List<String> expressionList = new ArrayList<String>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getBehavior() {
        return behavior;
    }

    /** Null or empty text means "replace". */
    public void setBehavior(String behavior) {
        this.behavior = behavior == null || behavior.length() == 0 ? "replace" : behavior;
    }

    public boolean doesModifyReferenceName() {
        return modifiesReferenceName;
    }

    public void setModifiesReferenceName(boolean modifiesReferenceName) {
        this.modifiesReferenceName = modifiesReferenceName;
    }

    public List<String> getExpressionList() {
        return expressionList;
    }

    /** Adds every expression of the text, separated by commas or semicolons; empty ones are skipped. */
    public void addExpressions(String expressions) {
        if (expressions == null)
            return;
        for (String expression : expressions.split("[,;]")) {
            if (expression.trim().length() > 0)
                expressionList.add(expression.trim());
        }
    }

    public boolean hasExpressions() {
        return !expressionList.isEmpty();
    }
}
