/*
 * Queues a jump to the parameters or properties view of the command's node, or of a path relative
 * to it. The action "setpoints" alone means the node itself; otherwise the text after the first
 * ten characters is evaluated as a path from the node. Nodes with a PARAMETERS attribute open on
 * parameters, all others on properties.
 */
package com.callazo.green.web.command;

import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

public class Setpoints extends AbstractCommand
{

    @Override
    public int execute() throws Exception
    {
        ManualCommandContext thisContext = (ManualCommandContext) commandContext;

        if (thisContext.node != null)
        {
            CoreNode newNode;
            try
            {
                // substring(10) skips "setpoints" and one separator character, so "setpoints abc"
                // evaluates "abc".
                if (thisContext.action.equals("setpoints"))
                    newNode = thisContext.node;
                else
                    newNode = thisContext.node.evalToNode(thisContext.action.substring(10));
                
                String action = null;
                String newNodePathStr = newNode.getFullPath();
                if (newNode.hasAttribute(CoreNode.PARAMETERS))
                {
                    action = "parameters";
                }
                else
                    action = "properties";

                JscriptSimple jumpMessage = Go.createJumpFunction(newNodePathStr, action, null, null, null);

                thisContext.list.addItem(jumpMessage);
            }
            catch (CoreExpressionException cee)
            {
                // A path that fails to evaluate returns 2 with no message, as does a null node
                // below.
                return 2;
            }

            return 0;
        }

        return 2;
    }
}
