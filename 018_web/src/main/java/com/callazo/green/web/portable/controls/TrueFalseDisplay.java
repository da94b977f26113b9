/*
 * Writes one of two localized texts, depending on whether a session expression matches an expected
 * value. The attributes give the expression, the expected value and the two resource keys. execute
 * compares them through the user's associator, resolves the chosen key with the inherited
 * getValueFromKey lookup and the inherited resource, stores the result in state and writes it as
 * one escaped line.
 */
package com.callazo.green.web.portable.controls;

import com.callazo.green.web.portable.handlers.ElementToMarkupFormatter;
import com.callazo.green.web.servlets.wap.SmallTextUserSession;

import org.xml.sax.Attributes;

public class TrueFalseDisplay extends TextControl
{

    private String expression;
    private String expectedValue;
    private String trueKey;
    private String falseKey;
    private String state;

    public String getName()
    {
        return "True/False Display";
    }

    /**
     * Reads the "expression", "expected", "true" and "false" attributes.
     */
    public void setAttributes(Attributes attrs)
    {
        expression = attrs.getValue("expression");
        expectedValue = attrs.getValue("expected");
        trueKey = attrs.getValue("true");
        falseKey = attrs.getValue("false");
    }

    public void execute(ElementToMarkupFormatter markupFormatter, SmallTextUserSession user)
    {
        if(user.getAssociator().expressionEquals(expression, expectedValue))
            state = getValueFromKey(trueKey, resource, user);
        else
            state = getValueFromKey(falseKey, resource, user);
        markupFormatter.writeLine(markupFormatter.escapeText(getState()));
    }

    /**
     * Holds null until execute has run.
     */
    public String getState()
    {
        return state;
    }

}
