package com.callazo.green.web.coreaccess;

import com.callazo.green.common.CJDataValueFormatException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The association of an expression over other primitives ("$path$" terms joined by operators,
 * for example "$a/force_status$!=0 && $a/error$==0"): the primitives it uses are registered on
 * their own, and their ids are its dependants, so a change of any of them updates the controls of
 * the expression. It cannot be set.
 */
public class ExpressionAssociation extends Association {

    private final String expression;
    private final List<String> dependants = new ArrayList<String>();

    public ExpressionAssociation(String id, String expression) {
        setId(id);
        this.expression = expression;
        setReadOnly();
    }

    public String getExpression() {
        return expression;
    }

    public void addDependant(String primId) {
        if (!dependants.contains(primId)) {
            dependants.add(primId);
        }
    }

    /**
     * @return the ids of the primitives the expression uses
     */
    public List<String> getDependants() {
        return Collections.unmodifiableList(dependants);
    }

    @Override
    public void setValue(String userEntered) throws CJDataValueFormatException {
        throw new CJDataValueFormatException("The expression \"" + expression + "\" cannot be set");
    }

    @Override
    public ValidationDetails validate(String userEntered) {
        return new ValidationDetails("The expression \"" + expression + "\" cannot be set", false);
    }
}
