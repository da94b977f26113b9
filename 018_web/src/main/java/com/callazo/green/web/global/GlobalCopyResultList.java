/*
 * Works out, for a global copy request, which nodes the copied items can go to, and holds the
 * state that the confirmation and copy screens read back. asList computes the result once and
 * caches it. It resolves the source location, reads the optional uselevel parameter, finds
 * equipment matching the eqdef parameter within the applyloc scope, and removes the source
 * equipment. It then maps each remaining equipment to a visible destination node, sorted by
 * display path. Failures are recorded as a flag plus a script alert instead of being thrown.
 * getParameterList, isValid and hasNoValidTargets read fields that asList sets, so they give
 * meaningful answers only after asList has run.
 */
package com.callazo.green.web.global;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.GlobalFind;
import com.callazo.green.core.data.category.TrendCategory;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This class stores all results calculated from a global copy request. It
 * returns a list of valid target nodes where the copy operation can take place.
 */
public class GlobalCopyResultList
{
    private GlobalCopyRequest request;

    /**
     * Cached result of asList: null before the first call, then the destination nodes. It stays
     * the empty list created at the start of asList when nothing qualifies or a lookup fails.
     */
    private List<CoreNode> list;
    /**
     * Equipment definitions matching the eqdef parameter, set by getEquipmentNodes and read by
     * isValid and hasNoValidTargets.
     */
    private List<CoreNode> eqDefs;
    private boolean hasErrorFlag = false;

    /**
     * If an error was found, this variable holds the message to display as a javascript alert to the user.
     * The variable is formatted as a &lt;script&gt;&lt;/script&gt; block.
     */
    private String errorMessage = "";
    private PropertyResource propertyresource;
    /**
     * Reset at the start of getDestinationNodes and set when the request reports default trends
     * for the location.
     */
    private boolean hasDefaultTrendFlag;

    /**
     * Node reported to callers through getSrcNode; it is kept in step with location once a
     * destination list is built.
     */
    private CoreNode srcNode;
    /**
     * Anchor for the scope expression and for the relative paths used to find matching nodes in
     * each target; applyUseLevel may move it up to the containing equipment.
     */
    private CoreNode location;
    /**
     * These three flags are reset in getDestinationNodes, set by getEquipmentInstanceFromParent,
     * and decide in buildDestinationList how a target is mapped to a destination node.
     */
    boolean isLogNode = false;
    boolean isWireTrendLogNode = false;
    boolean isUnderAirflowOrRsMB = false;
    /**
     * Set by applyUseLevel from the uselevel parameter; getParameterList reads both this field and
     * level.
     */
    boolean hasUseLevel= false;
    /**
     * Stays 0 when uselevel is missing or not a number.
     */
    int level = 0;

    public GlobalCopyResultList(GlobalCopyRequest request)
    {
        this.request = request;
        // Messages for the error alerts are looked up in the StaticText resource, in the
        // operator's locale.
        propertyresource = new PropertyResource(request.getSrcNode().getSession().getUserSession().getOperator().getUserLocale(), "StaticText");
    }

    public GlobalCopyRequest getRequest()
    {
        return request;
    }

    public boolean hasError()
    {
        return hasErrorFlag;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public boolean hasDefaultTrend()
    {
        return hasDefaultTrendFlag;
    }

    public CoreNode getSrcNode()
    {
        return srcNode;
    }

    public List<CoreNode> asList()
    {
        // The search runs only once; later calls return the cached list even if an error was
        // recorded.
        if (list == null)
        {
            try
            {
                list = new ArrayList<CoreNode>();

                String applyLocation = request.getParameter("applyloc");

                // Both start at the request's node and may be moved by the steps below.
                location = request.getSrcNode();
                srcNode = location;

                // For this node type, take the source node from the current tree location.
                if (location.getNodeType() == 43)
                {
                    // For node type 43 the request's node is not used as the source; the session's
                    // tree location replaces it.
                    srcNode = getCurrentTreeLocation();
                    location = getCurrentTreeLocation();
                }

                // Check if we are using the useLevel constraint
                boolean hasUseLevel = applyUseLevel();

                // Find the equipment nodes for the request
                List<CoreNode> nodes = getEquipmentNodes(applyLocation);
                // The first call returns null when the scope expression fails. Because list is
                // already set to an empty list at this point, later calls return that empty list.
                if (nodes == null) return null;

                // Find the destination nodes for the request
                getDestinationNodes(hasUseLevel, nodes);
            } catch (CoreNotFoundException e)
            {
                // Thrown when findMyEquipment or a similar lookup finds no node; the alert text is
                // taken from the resource as is.
                hasErrorFlag = true;
                errorMessage = "<script>alert(\"" + propertyresource.lookup("No_destination_nodes_found") +
                        "\");</script>";
            }
        }
        return list;
    }

    /**
     * Returns the current tree location.
     * @return the current tree location of the user's session.
     */
    private CoreNode getCurrentTreeLocation()
    {
        return ((WebBrowserSession)request.getSrcNode().getSession().getUserSession()).getCurrentTreeLocation();
    }

    private boolean applyUseLevel() throws CoreNotFoundException
    {
        // Check if there is a useLevel constraint
        String useLevel = request.getParameter("uselevel");
        // Any value, even a non-numeric one, turns the constraint on.
        hasUseLevel = (useLevel != null) ? true : false;
        level =  0;
        try
        {
            // Example: uselevel=2 gives level 2; uselevel=abc leaves level at 0 with hasUseLevel
            // still true.
            if (hasUseLevel) level = Integer.parseInt(useLevel);
        } catch (NumberFormatException nfe)
        {
            // Nothing to handle -- default level will apply
        }
        // With no constraint, or with level 1, the search is anchored at the containing equipment
        // rather than the node itself. With uselevel=2, location stays the original node.
        if ((hasUseLevel == false) || (level == 1))
        {
            if (location.getNodeType() == 43)
                location = getCurrentTreeLocation();
            else
                location = location.findMyEquipment();

            srcNode = location;
        }

        return hasUseLevel;
    }

    private List<CoreNode> getEquipmentNodes(String applyLocation)
    {
        // Get a list of the destination nodes where we are going to copy
        CoreDataSession cds = request.getSrcNode().getSession();
        // Must run before findNodes, because eqDefs is also read later by isValid and
        // hasNoValidTargets.
        eqDefs = GlobalFind.findMatchingDefs(cds, request.getParameter("eqdef"));
        try
        {
            // The applyloc expression is evaluated relative to location, so the same text can
            // select a different scope from a different source.
            return GlobalFind.findNodes(cds, eqDefs, "", location.evalToNode(applyLocation));
        } catch(CoreExpressionException cee)
        {
            hasErrorFlag = true;
            // The scope text comes from the request and is placed inside a script block, so it
            // goes through escapeForScript first.
            errorMessage = "<script>alert(\"" +
                    escapeForScript(propertyresource.lookup("Location_scope_invalid", applyLocation)) +
                    "\");</script>";
            return null;
        }
    }

    // Escapes text for use inside a double-quoted javascript string within a script block.
    private static String escapeForScript(String text)
    {
        if (text == null) return null;
        // Backslashes are escaped first so the backslashes added by later replacements are not
        // doubled. Angle brackets become \x3c and \x3e so the text cannot close the script tag.
        // Example: a"b</x> becomes a\"b\x3c/x\x3e.
        return text.replace("\\", "\\\\").replace("\"", "\\\"").replace("<", "\\x3c").replace(">", "\\x3e")
                .replace("\r", "\\r").replace("\n", "\\n");
    }

    private void getDestinationNodes(boolean hasUseLevel, List<CoreNode> nodes) throws CoreNotFoundException
    {
        int nodeType = 0;
        hasDefaultTrendFlag = false;
        if (nodes != null)
        {
            // Remove the source node from the destination list, and assign the src node for the jsp.
            CoreNode parentNode = location.getParent();
            // The default source equipment is the one containing location, or the one containing
            // the tree location for node type 43.
            CoreNode eqInstanceNode = getBeginningEquipmentInstance();

            nodeType = location.getNodeType();
            short pNodeType = parentNode.getNodeType();
            isLogNode = false;
            isWireTrendLogNode = false;
            isUnderAirflowOrRsMB = false;
            // A trend-graph copy takes precedence, so with both set the use-level rules below are
            // skipped.
            if (request.areTrendGraphsCopied())
            {
                eqInstanceNode = getEquipmentInstanceFromTrendGraphs(nodeType, parentNode, eqInstanceNode, pNodeType);
            } else if (hasUseLevel)
            {
                eqInstanceNode = getEquipmentInstanceFromParent(parentNode, eqInstanceNode, pNodeType);
            }

            // The source equipment is not a destination.
            nodes.remove(eqInstanceNode);

            buildDestinationList(hasUseLevel, nodes, parentNode);
        }
    }

    private CoreNode getBeginningEquipmentInstance() throws CoreNotFoundException
    {
        // Determine the equipment containing the search node
        CoreNode eqInstanceNode = null;
        if (location.getNodeType() == 43)
            eqInstanceNode = getCurrentTreeLocation().findMyEquipment();
        else
            eqInstanceNode = location.findMyEquipment();
        return eqInstanceNode;
    }

    private CoreNode getEquipmentInstanceFromTrendGraphs(int nodeType, CoreNode parentNode,
                                                         CoreNode eqInstanceNode, short pNodeType)
    {
        // Determine the source equipment instance depending on the node type, and
        // whether there is a default trend for the location.
        if (nodeType == 40)
        {
            // For node type 40 the parent is taken as the source equipment.
            eqInstanceNode = parentNode;
            if (request.checkForDefaultTrends(location))
                hasDefaultTrendFlag = true;
        } else if (!TrendCategory.isTrend(pNodeType))
        {
            if (nodeType == 35)
            {
                // For node type 35 the grandparent is the source equipment; for any other type,
                // location itself is.
                eqInstanceNode = parentNode.getParent();
                if (request.checkForDefaultTrends(location))
                    hasDefaultTrendFlag = true;
            } else
            {
                eqInstanceNode = location;
                if (request.checkForDefaultTrends(location))
                    hasDefaultTrendFlag = true;
            }
        }
        return eqInstanceNode;
    }

    private CoreNode getEquipmentInstanceFromParent(CoreNode parentNode, CoreNode eqInstanceNode, short pNodeType)
    {
        // This applies only under a trend parent; otherwise the equipment and the three flags stay
        // as they were.
        if (TrendCategory.isTrend(pNodeType))
        {
            // A grandparent in category 8192 marks a wire trend log, and that grandparent is the
            // source equipment.
            if (parentNode.getParent().isInCategory(8192))
            {
                isWireTrendLogNode = true;
                eqInstanceNode = parentNode.getParent();
            }
            else
            {
                // When the great-grandparent has one of these node types, the equipment is one
                // level higher. buildDestinationList has to strip the same number of levels from
                // the relative path.
                if ((parentNode.getParent().getParent().getNodeType() == 256) ||
                    (parentNode.getParent().getParent().getNodeType() == 270) ||
                    (parentNode.getParent().getParent().getNodeType() == 269) ||
                    (parentNode.getParent().getParent().getNodeType() == 272) ||
                    (parentNode.getParent().getParent().getNodeType() == 273) ||
                    (parentNode.getParent().getParent().getNodeType() == 289) ||
                    (parentNode.getParent().getParent().getNodeType() == 274) ||
                    (parentNode.getParent().getParent().getNodeType() == 277))
                {
                    isUnderAirflowOrRsMB = true;
                }
                isLogNode = true;
                if (isUnderAirflowOrRsMB)
                    eqInstanceNode = parentNode.getParent().getParent().getParent();
                else
                    eqInstanceNode = parentNode.getParent().getParent();
            }
            if (request.checkForDefaultTrends(location))
                hasDefaultTrendFlag = true;
        }
        return eqInstanceNode;
    }

    private void buildDestinationList(boolean hasUseLevel, List<CoreNode> nodes, CoreNode parentNode)
    {
        // Nothing is built unless there are targets and some copy kind applies; otherwise list
        // remains the empty list from asList.
        if ((nodes.size() > 0) &&
            ((isLogNode) || (isWireTrendLogNode) || (hasUseLevel) ||
             (request.getCats() != null) || (request.getReportsAndGraphs() != null)))
        {
            // save to the list for return value
            List<CoreNode>destinationNodes = new ArrayList<CoreNode>();

            // if a trend graph, copy the trend in the correct location
            // if a graph, copy anywhere
            for (CoreNode target : nodes)
            {
                CoreNode newNode = null;
                try
                {
                    // A matching node inside the target is looked up only for log or wire trend
                    // log sources, and only with trend graphs or a use level.
                    if ((request.areTrendGraphsCopied())||(hasUseLevel))
                    {
                        if (isLogNode)
                        {
                            // Use the log's relative path to find the corresponding node in the target.
                            if (isUnderAirflowOrRsMB)
                            {
                                // The new path is the target's path, then "/", then location's
                                // path relative to the source equipment. For a target path P and a
                                // relative path R this gives P/R.
                                newNode = location.evalToNode(target.getPath() + "/" +
                                                        location.getRelativePath(parentNode.getParent().getParent().getParent()));
                            } else
                            {
                                newNode = location.evalToNode(target.getPath() + "/" +
                                                              location.getRelativePath(parentNode.getParent().getParent()));
                            }
                        } else if (isWireTrendLogNode  )
                        {
                            newNode = location.evalToNode(target.getPath() + "/" +
                                                          location.getRelativePath(parentNode.getParent()));
                        }
                    }
                } catch (CoreExpressionException cee)
                {
                    // There is no corresponding node on the target device
                }

                // Checks run in this order: categories, reports and graphs, the matched node, then
                // use level, and each needs view privilege. The first two add the target equipment
                // itself rather than the matched node. A target that passes none of these checks
                // is dropped.
                if ((request.getCats() != null) && (target.hasViewPriv()))
                {
                    destinationNodes.add(target);
                } else if ((request.getReportsAndGraphs() != null) && (target.hasViewPriv()))
                {
                    destinationNodes.add(target);
                } else if ((newNode != null) && (newNode.hasViewPriv()))
                {
                    destinationNodes.add(newNode);
                } else if (hasUseLevel && target.hasViewPriv())
                {
                    destinationNodes.add(target);
                }
            }
            // Replaces the empty list created in asList.
            list = destinationNodes;
            sortNodes();
            // Reported source follows location, which applyUseLevel may have moved up to the
            // equipment.
            srcNode = location;
        }
    }

    // Sorts the destination nodes by display path
    private void sortNodes()
    {
        Collections.sort(list, new Comparator<CoreNode>()
        {
            @Override
            public int compare(CoreNode one, CoreNode two)
            {
                try
                {
                    // Plain String ordering, so it is case-sensitive. A runtime failure while
                    // reading a path is rethrown as CJRuntimeException and aborts the sort.
                    return one.getDisplayPath().compareTo(two.getDisplayPath());
                } catch (RuntimeException e)
                {
                    throw new CJRuntimeException(e.getMessage());
                }
            }
        });
    }

    public String getParameterList()
    {
        // Builds a query-string fragment in which every parameter starts with "&", ready to append
        // to an existing URL.
        StringBuffer buff = new StringBuffer();

        // Add all the parameters needed by the confirmation and copy screens.
        if (request.getCats() != null)
        {
            for (int i=0;i<request.getCats().size();i++)
            {
                String cat = request.getCats().get(i).toString();
                // The name is the category's string form and the value is the request parameter of
                // that name, passed through CJIO.js.
                buff.append("&").append(cat).append("=")
                        .append(CJIO.js(request.getParameter(cat)));
            }
        }
        if (request.areTrendGraphsCopied())
        {
            buff.append("&trend_graphs=true");
        }
        if (request.areReportsCopied())
        {
            buff.append("&reports=true");
        }
        if (hasUseLevel)
        {
            // Depends on applyUseLevel having run. Example: uselevel=1 gives embedded_trends=true,
            // while uselevel=2 or a non-numeric value gives false.
            buff.append("&embedded_trends=" + ((level == 1) ? "true" : "false"));
        }
        if (request.getReportsAndGraphs() != null)
        {
            for (int i=0;i<request.getReportsAndGraphs().size();i++)
            {
                String item = request.getReportsAndGraphs().get(i);
                buff.append("&").append(item).append("=")
                        .append(CJIO.js(request.getParameter(item)));
            }
        }
        return buff.toString();
    }

    public boolean isValid()
    {
        // Needs at least one destination, at least one matching definition, and at least one kind
        // of copy selected.
        return ((list != null) && (list.size() > 0) && (eqDefs.size() > 0) &&
            ((request.areTrendGraphsCopied())||(request.areReportsCopied())||(hasUseLevel)||(request.getCats() != null)));
    }

    public boolean hasNoValidTargets()
    {
        // True in either of two cases. The search matched definitions but produced no
        // destinations. Or only trend graphs were requested, with no reports, use level or
        // categories, whatever the list holds.
        return ((list != null) && (list.size() == 0) && (eqDefs != null) && (eqDefs.size() > 0)) ||
                ((request.areTrendGraphsCopied()) && (! request.areReportsCopied()) &&
                 (! hasUseLevel) && (request.getCats() == null));
    }
}
