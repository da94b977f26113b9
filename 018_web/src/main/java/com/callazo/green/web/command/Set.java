/*
 * Sets or toggles node values from a command line of path and value tokens, resolved relative to
 * the current location. The arguments are split into tokens, where a quoted string may contain
 * spaces. Each path is resolved and checked for privileges and for a change-reason requirement,
 * then given the following token as its value or, if it is Boolean, toggled. Auditing is turned
 * off and a fresh audit log is installed for the whole run, and the finally block restores the
 * session's previous flag and log whatever the outcome. The session is committed only when every
 * token succeeds; any failure returns 2 first.
 */
package com.callazo.green.web.command;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.DataType;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Set extends AbstractCommand
{

    @Override
    public int execute() throws Exception
    {
        ManualCommandContext thisContext = (ManualCommandContext) commandContext;
        CoreNode node = thisContext.wbs.getCurrentLocation();
        
        PropertyResource langResource = new PropertyResource(thisContext.wbs.getOperator().getUserLocale(), "main");

        if (node == null)
        {
            thisContext.wbs.notifyUserOfError(2000, "Invalid or non-exsistent core node at current location : id = [" + thisContext.id + "]");
            return 2;
        }

        //see if auditing was enabled before we got here
        CoreDataSession cs = node.getSession();
        // The previous flag and log are saved so that the finally block can put back exactly what
        // the caller had, whether auditing was on or off.
        boolean currentAuditEnabled = cs.isAuditEnabled();
        AuditLog currentAuditLog = cs.getAuditLog();

        //always turn off auditing
        cs.setAuditEnabled(false);

        //get an audit log
        AuditLog auditLog = AuditLog.beginTransaction(cs.getOperator(), null, "Setting node value");
        // The new log, begun for the session's operator with the text "Setting node value", stays
        // installed until the finally block swaps the saved one back.
        cs.setAuditLog(auditLog);
        try
        {

        ArrayList commandTokens = new ArrayList();
        // A token is either a double-quoted run of non-quote characters or a run of characters
        // that are neither a space nor a quote, and the quotes are then stripped. For example, a
        // "b c" d gives the tokens a, b c and d, while "" yields nothing and a lone quote is
        // skipped.
        String regex = "((\"[^\"]+\")|[^ \"]+)";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(thisContext.args);

        while(m.find())
        {
            commandTokens.add(m.group().replace("\"", ""));
        }

        int i = 0;
        int tokenNumber = commandTokens.size();

        // Each pass consumes one path token and, when a value is taken, one more. For tokens P1 V1
        // P2, where V1 does not resolve as a path and P2 is Boolean, P1 gets V1 and P2 is toggled.
        while (i < tokenNumber)
        {
            String nodePath = null;
            try
            {
                nodePath = (String) commandTokens.get(i++);

                CoreNode.ExpInfo expInfo = retrieveExpInfo(node, nodePath);
                if (expInfo == null)
                {
                    throw new CoreExpressionException(nodePath + " is not valid");
                }

                // On a privilege failure hasCorrectPrivileges has already told the user, so this
                // just returns 2.
                if (!hasCorrectPrivileges(expInfo, nodePath, thisContext.wbs))
                    return 2;
                
                // Set does not work on equipment that requires a change reason.
                if (expInfo.node.findMyEquipment().getRequiresChangeReason()) {
                    thisContext.list.addItem(new JscriptSimple("parent.main.popup(\"" + CJIO.js(langResource.lookup("Command_disabled_because_change_reason_required")) + "\")"));
                    return 2;
                }
                
                boolean isBoolean = DataType.getDataType(expInfo.node.getNodeType()) == 1;

                boolean hasValue = false;

                if (i < tokenNumber)
                {
                    // The next token counts as a value here only if it fails to resolve as a path,
                    // both directly and under the legacy prefix.
                    hasValue = retrieveExpInfo(node, (String) commandTokens.get(i)) == null;
                }
                else
                {
                    if (!isBoolean)
                    {
                        thisContext.wbs.notifyUserOfError(2000, "Must specify value for primitive [" + nodePath + "]");
                        return 2;
                    }
                }

                // When the next token resolves as a path, a Boolean is toggled, while any other
                // type still takes that token as its value.
                if (!hasValue)
                {
                    if (isBoolean)
                    {
                        // Boolean.valueOf ignores case and yields false for anything but true, so
                        // TRUE becomes "false", and a null or other value becomes "true".
                        boolean currentValue = Boolean.valueOf(expInfo.node.getValueString());
                        node.evalAndSet(expInfo.exp, "" + !currentValue);
                    }
                    else
                    {
                        hasValue = true;
                    }
                }

                // A Boolean that was just toggled still takes the next token when it parses as a
                // number, so the node is toggled and then set to that number.
                if ((i < tokenNumber && (isNextNumber((String) commandTokens.get(i)) || hasValue)))
                {
                    // The token is lower-cased first, so a literal value passed through the else
                    // branch is also written in lower case.
                    String nodeValueToSet = ((String) commandTokens.get(i++)).toLowerCase();

                    String value = null;
                    // Only value writes on nodes that have a DEFINITION attribute are mapped
                    // through the definition's children; every other target gets the token
                    // unchanged.
                    if ((expInfo.attribute == null || expInfo.attribute == CoreNodeConstants.VALUE) &&
                            expInfo.node.hasAttribute(CoreNode.DEFINITION))
                    {
                        CoreNode setDefNode = expInfo.node.getCoreNodeAttribute(CoreNode.DEFINITION);
                        ArrayList directChildren = (ArrayList) setDefNode.getChildren();

                        // First, look for exact match on the name... if not try to look up the associated value of the ref name
                        // that starts with the pass in value (ie. on) else check to
                        // see if it matches the literal value
                        for (int j = 0; j < directChildren.size() && value == null; j++)
                        {
                            CoreNode cmdNode = (CoreNode) directChildren.get(j);
                            String refName = cmdNode.getReferenceName();

                            // An exact, case-insensitive match on a child's reference name wins,
                            // and the child's KEY attribute is written, not its name.
                            if (refName.equalsIgnoreCase(nodeValueToSet))
                                value = cmdNode.getAttribute(CoreNode.KEY);
                        }

                        if (value == null)
                        {
                            for (int j = 0; j < directChildren.size() && value == null; j++)
                            {
                                CoreNode cmdNode = (CoreNode) directChildren.get(j);
                                String refName = cmdNode.getReferenceName().toLowerCase();

                                // A prefix match takes the first matching child in list order;
                                // with children named off and on, the token o picks whichever of
                                // them comes first.
                                if (refName.startsWith(nodeValueToSet))
                                    value = cmdNode.getAttribute(CoreNode.KEY);
                            }
                        }

                        if (value == null)
                        {
                            for (int j = 0; j < directChildren.size() && value == null; j++)
                            {
                                CoreNode cmdNode = (CoreNode) directChildren.get(j);
                                // This last pass compares KEY exactly, so a key containing
                                // upper-case letters can never match the lower-cased token.
                                if (cmdNode.getAttribute(CoreNode.KEY).equals(nodeValueToSet))
                                    value = cmdNode.getAttribute(CoreNode.KEY);
                            }
                        }
                    }
                    else
                    {
                        value = nodeValueToSet;
                    }

                    if (value != null)
                    {
                        node.evalAndSet(expInfo.exp, value);
                    }
                    else
                    {
                        // A token that matches no child stops the command with 2 before the
                        // commit.
                        thisContext.wbs.notifyUserOfError(2000, "Invalid value [" + nodeValueToSet + "] specified for primitive [" + nodePath + "]");
                        return 2;
                    }
                }
            }
            catch (CoreExpressionException excp)

            {
                final Object[] errArgs = {nodePath};
                // Expression errors from resolving or setting are logged with the path token being
                // processed, then end the command with 2.
                thisContext.wbs.logError(2006, null, true, errArgs);
                return 2;
            }
            catch (CJDataValueException excp) 
            {
                // Data value errors end the command with 2 and add no message here.
                return 2;
            }
        }

        // Reached only when every token succeeded, so a partial run never reaches this commit.
        node.getSession().commit();
        return 0;
        }
        finally
        {
            //restore audit settings
            cs.setAuditEnabled(currentAuditEnabled);
            cs.setAuditLog(currentAuditLog);
        }
    }

    /**
     * Checks view privilege before edit privilege, reports the first one missing with error 1014
     * and returns false. The name of the required privilege is appended only when
     * getPrivilegeRequired returns a value other than 0 or 5.
     */
    private boolean hasCorrectPrivileges(CoreNode.ExpInfo expInfo, String path, UserSession us)
    {
        if (!expInfo.node.hasViewPriv())
        {
            String msg = "View privileges denied for [" + path + "]. ";
            us.notifyUserOfError(1014, msg);
            return false;
        }

        if (!expInfo.node.hasEditPriv())
        {
            int reqPrivilege = expInfo.node.getPrivilegeRequired(CoreNode.PRIV_EDIT);
            String msg = "Edit privileges denied for [" + path + "]. ";
            if (reqPrivilege != 0)
            {
                if (reqPrivilege != 5)
                    msg = msg.concat(" Required privilege is " + PrivilegeSet.getPrivilegeDisplayName(reqPrivilege));
            }

            us.notifyUserOfError(1014, msg);
            return false;
        }

        // All priviledges are Ok.
        return true;
    }
    
    /**
     * Tries the path relative to node first, then under ~equipment/legacy_fb/parameters/, and
     * returns null when both fail. The caller uses that null both to reject a bad path and to tell
     * a value token from a path token.
     */
    private CoreNode.ExpInfo retrieveExpInfo(CoreNode node, String s)
    {
        CoreNode.ExpInfo expInfo = null;
        try {
            // (BACnet or Lon Points generic path notation)
            expInfo = node.evalToExpInfo(s);
        } 
        catch (CoreExpressionException ex) {
            try {
                // (Legacy BACnet points)
                expInfo = node.evalToExpInfo("~equipment/legacy_fb/parameters/" + s);
            } 
            catch (CoreExpressionException ex1) { 
                expInfo = null;
            }
        }
        return expInfo;
    }
    
    /**
     * True for any text Double.parseDouble accepts, such as 72, -1.5, 1e3 or NaN; null and the
     * empty string give false.
     */
    private boolean isNextNumber(String s)
    {
        boolean result = false;
        
        if(s != null && !"".equals(s))
        {
            try {
                Double.parseDouble(s);
                result = true;
            } catch(NumberFormatException nfe) {
                try {
                    Long.parseLong(s);
                    result = true;
                } catch(NumberFormatException infe) {
                    result = false;
                }
            }
        }
        
        return result;
    }
}
