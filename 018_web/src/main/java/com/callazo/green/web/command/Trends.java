/*
 * Sends the browser to the trends view for the node named by the argument, evaluated relative to
 * the context node. A type 35 node jumps to its grandparent's path with its action category,
 * reference name and "view". Any other node jumps to its own path with no extra parameters. It
 * returns 0 after adding the jump script, and 2 when there is no context node, the path is null,
 * or the name cannot be found or evaluated.
 */
package com.callazo.green.web.command;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

public class Trends extends AbstractCommand {
    @Override
    public int execute() throws Exception {
        ManualCommandContext thisContext = (ManualCommandContext) commandContext;

        if (thisContext.node == null) return 2;
        try {
            // A missing or empty argument is raised as a CJException rather than returned as 2.
            if (thisContext.args == null || thisContext.args.isEmpty())
                throw new CJException("No Arguments for Trend");

            String newNodeName = thisContext.args;
            CoreNode newNode = thisContext.node.evalToNode(newNodeName);
            String graphNodePathName = null;

            if (newNode.getNodeType() == 35) {
                // getParent is chained twice without a null check, so a type 35 node must sit at
                // least two levels below another node.
                graphNodePathName = newNode.getParent().getParent().getFullPath();
                if (graphNodePathName != null) {
                    JscriptSimple jumpMessage = Go.createJumpFunction(graphNodePathName, "trends", newNode.getAttribute(CoreNodeConstants.ACTION_CATEGORY),
                            newNode.getReferenceName(), "view");
                    thisContext.list.addItem(jumpMessage);
                    return 0;
                } else
                    return 2;
            } else { //device or all else
                graphNodePathName = newNode.getFullPath();
                if (graphNodePathName == null)
                    return 2;
                JscriptSimple jumpMessage = Go.createJumpFunction(graphNodePathName, "trends", null, null, null);
                thisContext.list.addItem(jumpMessage);
                return 0;
            }
        } catch (CoreNotFoundException cnfe) {
            return 2;
        } catch (CoreExpressionException cee) {
            return 2;
        }
    }
}
