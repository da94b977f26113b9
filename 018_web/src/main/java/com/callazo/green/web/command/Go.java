/*
 * Turns a typed command line into a navigation script for the browser: `getLocationRequest` splits
 * the arguments into a path, action, category, instance and facet. `execute` then resolves the
 * path to a node, first as an expression, then as device/object ids through
 * `DeviceAndObjectCache`, then as a legacy `~addr` child. Once the user's view privilege is
 * checked, it queues a `top.jumpToTreeLocation` call on the context's list. With `-logicpopup` the
 * path is instead resolved by `createLogicPopup`, which may redirect it under `legacy_fb/ospace`,
 * and a dialog-opening script is queued. Resolution and privilege failures are caught in `execute`
 * and turned into `top.popup` scripts that quote the command text.
 */
package com.callazo.green.web.command;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.web.UrlBean;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.DeviceAndObjectCache;
import com.callazo.green.web.LocationRequest;
import com.callazo.green.web.actionset.ActionSet;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

import java.util.StringTokenizer;

/*
 *  An action set command to allow the user to naviate to a specific place in the tree by typing a unique path
 */

public class Go extends AbstractCommand {
    @Override
    public int execute() throws Exception {
        // The cast assumes the command always runs with a `ManualCommandContext`; any other
        // context type throws `ClassCastException` here.
        ManualCommandContext thisContext = (ManualCommandContext) commandContext;

        // With no current node nothing is queued and 2 is returned; 0 is returned only after a
        // jump script has been queued.
        if (thisContext.node != null) {
            try {
                // When the action text is exactly "go", there is no path to resolve, so no script
                // is queued and 2 is returned.
                if (thisContext.action.equals("go")) {
                    return 2;
                } else {
                    LocationRequest locRequest = getLocationRequest(thisContext);
                    UrlBean urlBean = locRequest.getUrlBean();

                    // The action-set name was fixed by getLocationRequest from the `-logicpopup`
                    // flag. Whichever script createLogicPopup returns, the dialog or a "not
                    // available" popup, is queued and 2 is returned.
                    if (urlBean.getActionSet().equals("logic-popup-set")) {
                        thisContext.list.addItem(createLogicPopup(thisContext, locRequest));
                        return 2;
                    }

                    CoreNode newNode = null;

                    String path = urlBean.getGqlPath();

                    // Lookups run in order: expression, then device/object ids, then legacy
                    // address. If both fallbacks return null, the original
                    // `CoreExpressionException` is rethrown, so the user sees the "not valid at
                    // your current location" popup.
                    try {
                        newNode = thisContext.node.evalToNode(path);
                    } catch (CoreExpressionException e) {
                        newNode = findObject(thisContext.node, path);
                        if (newNode == null) {
                            newNode = findLegacy(thisContext.node, path);
                        }
                        if (newNode == null) {
                            throw e;
                        }
                    }

                    // A node of type 228 is swapped for its equipment before the path is taken and
                    // the privilege is checked, so both apply to the equipment node.
                    if (newNode.getNodeType() == 228) {
                        //jump to the equipment
                        newNode = newNode.findMyEquipment();
                    }

                    String newNodePathStr = newNode.getFullPath();

                    // The message of this `CJException` is reused by the handler below, which
                    // appends " specified in" and the command text.
                    if (!newNode.hasViewPriv()) {
                        throw new CJException("User does not have privileges to navigate to this location");
                    }

                    JscriptSimple jumpMessage = createJumpFunction(newNodePathStr, urlBean.getAction(), urlBean.getActionCategory(), urlBean.getActionInstance(), urlBean.getFacet());

                    thisContext.list.addItem(jumpMessage);

                }
                return 0;
            } catch (CoreExpressionException cee) {
                // Catches expression failures from the initial evaluation, from the rethrown
                // lookup error, and from createLogicPopup. Each is reported with the whole command
                // text.
                thisContext.list.addItem(new JscriptSimple("top.popup(\"" + CJIO.js("The command \"" + thisContext.action + "\" is not valid at your current location in the tree.") + "\")"));
                return 2;
            } catch (CJException cje) {
                thisContext.list.addItem(new JscriptSimple("top.popup(\"" + CJIO.js(cje.getMessage() + " specified in \"" + thisContext.action + "\".") + "\")"));
                return 2;
            }
        }
        return 2;
    }

    /**
     * Retries the path as a child named with the `~addr` prefix. A path that already holds "(" is
     * appended as-is, e.g. "(5)" gives "~addr(5)"; otherwise it is wrapped, so "5" also gives
     * "~addr(5)". Not-found yields null, so that execute can rethrow the original expression
     * error.
     */
    private CoreNode findLegacy(CoreNode locNode, String argString) {
        try {
            if (argString.indexOf("(") != -1) {
                return locNode.getChild("~addr" + argString);
            } else {
                return locNode.getChild("~addr(" + argString + ")");
            }

        } catch (CoreNotFoundException e) {
            return null;
        }
    }

    /**
     * Reads the path as one or two slash-separated ids. One id is looked up as a device and two as
     * a device plus an object on it. A single id that is not a known device is retried as an
     * object on the device that contains the current node. Any failure returns null rather than
     * throwing.
     */
    private CoreNode findObject(CoreNode locNode, String argString) {
        CoreDataSession session = locNode.getSession();

        String[] args = extractAndNormalizeArgs(argString);

        // Null, or more than two segments, cannot be a device or device/object pair, so execute
        // moves on to the legacy lookup.
        if (args == null || args.length > 2) {
            return null;
        }

        try {
            if (args.length == 1) {
                return DeviceAndObjectCache.findDeviceNode(session, args[0]);
            } else if (args.length == 2) {
                return DeviceAndObjectCache.findObjectNode(session, args[0], args[1]);
            } else {
                return null;
            }
        } catch (CoreNotFoundException cacheEx) {
            // Only the single-id case has a second meaning to try; a failed two-id lookup ends
            // with null.
            if (args.length == 1) {
                try {
                    CoreHWDevice devNode = (CoreHWDevice) locNode.findMyDevice();
                    return DeviceAndObjectCache.findObjectNode(session, devNode.getDeviceId(false), args[0]);
                } catch (CoreNotFoundException e) {
                    //not found? ok... next
                    return null;
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Splits the path on "/" and rewrites each segment in place into the form `BACnet.intToString`
     * produces. The result comes from a round trip through `BACnet.stringToInt`, so equivalent
     * spellings of an id compare equal in the cache lookups.
     */
    String[] extractAndNormalizeArgs(String argString) {
        String[] args = CJIO.splitIntoArray(argString, "/", true);
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                String arg = args[i];
                if (arg.indexOf(':') < 0) {
                    // A segment without a colon gets the `CJIO.numToString(8)` text and a colon in
                    // front of it, so "12" becomes that prefix followed by ":12" before
                    // conversion.
                    arg = CJIO.numToString(8) + ":" + arg;
                }
                args[i] = BACnet.intToString(BACnet.stringToInt(arg));
            }
        }
        return args;
    }

    /**
     * Tokenizes the arguments on spaces. `-logicpopup` may appear anywhere and only sets a flag.
     * Plain tokens fill path, action, category, instance and facet in that order, and tokens past
     * the fifth are dropped. A token containing ";" is routed by marker instead: "Zone;a" sets the
     * action to "Zone". Every field keeps the first value it receives.
     */
    private LocationRequest getLocationRequest(ManualCommandContext thisContext) {
        String relativeNodePath = null;
        String action = null;
        String actionCategory = null;
        String actionInstance = null;
        String facet = null;

        StringTokenizer argTokenizer = new StringTokenizer(thisContext.args, " ");

        boolean useLogicPopup = false;

        while (argTokenizer.hasMoreTokens()) {
            String token = argTokenizer.nextToken();
            if ("-logicpopup".equals(token)) {
                useLogicPopup = true;
            } else {
                if (token.indexOf(";") < 0) {
                    // there is no ';' so it can only be one thing
                    if (relativeNodePath == null) {
                        relativeNodePath = token;
                    } else if (action == null) {
                        action = token;
                    } else if (actionCategory == null) {
                        actionCategory = token;
                    } else if (actionInstance == null) {
                        actionInstance = token;
                    } else if (facet == null) {
                        facet = token;
                    }
                } else {
                    // this token contains a ";" and must be parsed for individual items. A token
                    // can't just colide with one of the items or else a location path like "~a" could
                    // colide with an action. That's why the ";" is required

                    if (token.indexOf(";p") > -1 && relativeNodePath == null) {
                        //remove the ;p
                        relativeNodePath = token.substring(0, token.indexOf(";"));
                    }
                    // The markers are checked independently, so one token such as "x;p;a" fills
                    // both the path and the action with "x", the text before its first ";".
                    if (token.indexOf(";a") > -1 && action == null) {
                        //remove the ;a
                        action = token.substring(0, token.indexOf(";"));
                    }
                    if (token.indexOf(";c") > -1 && actionCategory == null) {
                        //remove the ;c
                        actionCategory = token.substring(0, token.indexOf(";"));
                    }
                    if (token.indexOf(";i") > -1 && actionInstance == null) {
                        //remove the ;i
                        actionInstance = token.substring(0, token.indexOf(";"));
                    }
                    if (token.indexOf(";f") > -1 && facet == null) {
                        //remove the ;f
                        facet = token.substring(0, token.indexOf(";"));
                    }
                }
            }
        }

        LocationRequest locRequest = null;

        // The action-set name chosen here is the string execute compares against to choose the
        // logic-popup branch.
        if (useLogicPopup) {
            locRequest = new LocationRequest(relativeNodePath, "logic-popup-set");
        } else {
            locRequest = new LocationRequest(relativeNodePath, "action-set");
        }

        locRequest.getUrlBean().setAction(action);
        locRequest.getUrlBean().setActionCategory(actionCategory);
        locRequest.getUrlBean().setActionInstance(actionInstance);
        locRequest.getUrlBean().setFacet(facet);

        return locRequest;
    }

    /**
     * Resolves the path directly, then, under equipment of type 302, moves to the same reference
     * name under `legacy_fb/ospace`. If the direct path does not resolve, it rewrites the path so
     * its last segment sits under `legacy_fb/ospace/`. A dialog script is returned only when the
     * logic-popup action set has actions for the resulting node.
     */
    private JscriptSimple createLogicPopup(ManualCommandContext thisContext, LocationRequest locRequest) throws CJException, CoreExpressionException {
        CoreNode newNode = null;
        try {
            newNode = thisContext.node.evalToNode(locRequest.getUrlBean().getGqlPath());
            //also, if this path starts with legacy_fb/ospace do not worry.

            CoreNode equipNode = newNode.findMyEquipment();

            // The redirect is skipped when the full path already contains "legacy_fb/ospace",
            // which keeps a node already there from being looked up again.
            if (equipNode.getNodeType() == 302) {
                //you can't just pick any junk point
                if (newNode.getFullPath().indexOf("legacy_fb/ospace") < 0) {
                    newNode = equipNode.evalToNode("legacy_fb/ospace/" + newNode.getReferenceName());
                }
            }
        } catch (CoreExpressionException cee) {
            //see if it is legacy?
            if (locRequest.getUrlBean().getGqlPath().indexOf("legacy_fb/ospace") >= 0) {
                // A path that already names `legacy_fb/ospace` is not rewritten again; its failure
                // is reported with the path text.
                throw new CoreExpressionException(locRequest.getUrlBean().getGqlPath() + " is not a valid path");
            }

            // Tokenizing on "/" drops a leading slash, so it is recorded here and restored before
            // the first segment: "/a/b" becomes "/a/legacy_fb/ospace/b".
            boolean startsWithSlash = (locRequest.getUrlBean().getGqlPath().indexOf("/") == 0);
            // This logic takes an input path like: "a235/Treehouse Controller/Zone 13/Zone Temperature"
            StringTokenizer tokenizer = new StringTokenizer(locRequest.getUrlBean().getGqlPath(), "/");
            int tokenCount = tokenizer.countTokens();
            StringBuffer adjustedPath = new StringBuffer(locRequest.getUrlBean().getGqlPath().length() + 17); // at best, we will add "legacy_fb/ospace/" once to the path

            for (int i = 0; i < tokenCount; i++) {
                String next = tokenizer.nextToken();

                if (i == 0 && startsWithSlash) {
                    adjustedPath.append("/");
                }

                //the last element gets the "legacy_fb/ospace/" prefix. previous ones get a slash
                if (tokenCount == (i + 1)) {
                    adjustedPath.append("legacy_fb/ospace/" + next);
                } else {
                    adjustedPath.append(next + "/");
                }
            }

            // If the rewritten path also fails, this `CoreExpressionException` propagates to
            // execute's handler.
            newNode = thisContext.node.evalToNode(adjustedPath.toString());
        }

        String newNodePathStr = newNode.getFullPath();


        ActionSet actionSet = new ActionSet(newNode, "logic-popup-set");

        // The privilege check and request validation run only when the node has logic-popup
        // actions; otherwise the user gets a "not available" popup naming the node's full path.
        if (actionSet.getActions(newNode).size() > 0) {
            if (!newNode.hasViewPriv()) {
                throw new CJException("User does not have privileges to navigate to this location");
            }

            actionSet.validateLocationRequest(locRequest, newNode.getSession());

            return new JscriptSimple("top.Dialogs.openFrame(\"logicPopup\", \"" + locRequest.getLocationUri() + "\", null, {\"modal\":\"yes\", \"width\":\"600\", \"height\":\"550\"}, null, null)");
        } else {
            return new JscriptSimple("top.popup(\"" + CJIO.js("Logic popup is not available for  \"" + newNodePathStr + "\".") + "\")");
        }

    }

    /**
     * Builds one `top.jumpToTreeLocation` call with the five values as quoted arguments in a fixed
     * order. Callers pass null for the fields the user left unset.
     */
    public static JscriptSimple createJumpFunction(String path, String action, String category, String instance, String facet) {
        JscriptSimple message = new JscriptSimple();
        message.startMethod("top.jumpToTreeLocation");
        message.addQuotedArg(path);
        message.addQuotedArg(action);
        message.addQuotedArg(category);
        message.addQuotedArg(instance);
        message.addQuotedArg(facet);
        message.endMethod(true);
        return message;
    }
}
