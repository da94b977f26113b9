package com.callazo.green.web.jsp.tags;

import com.callazo.green.web.jsp.OutputEngineer;

import java.io.Writer;

import javax.servlet.jsp.PageContext;

/**
 * Writes a conditional block of a page: the ids of the controls shown while the expression is true
 * and of those shown while it is false. Like the other controls, the block is written from its
 * template ("ControlConditional"); the tree ships none, so writing one fails with the missing
 * template's error.
 */
public class TagConditional {
    private static final String[] paramNames = {"blockname", "expression", "truetargets", "falsetargets", "controlid"};

    private static OutputEngineer engineer;

    public static void create(String blockName, String expression, String trueTargets, String falseTargets,
                              String controlId, Writer out, PageContext pageContext) throws Exception {
        if (engineer == null)
            engineer = new OutputEngineer(TagBase.getTemplate("ControlConditional"), paramNames);
        engineer.generateOutput(new String[] {blockName, expression, trueTargets, falseTargets, controlId}, out);
    }
}
