package com.callazo.green.web.util;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CopyCategory;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreReportNode;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.web.InvalidLocationException;
import com.callazo.green.web.actionset.Facet;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads global copy choices from request parameters and looks for default trend graphs under a
 * node.
 */
public class GlobalCopy {
    private static final String REPORTPREFIX = "reportprimitive_";
    private static final String TRENDPREFIX = "trendgraphprimitive_";


    /**
     * Recursively walks the passed in node to look for default trends.
     *
     * @param node the node to check for default trends
     * @return true if default trends were found.
     */
    public static boolean checkChildrenForDefaultTrends(CoreNode node)
    {
        boolean result = false;

        // Only children in category 16 are searched. The loop condition stops at the first child,
        // or descendant, with a default trends action.
        List treeViewableChildren = node.getChildrenByCategory(16);

        for (Iterator iterator = treeViewableChildren.iterator(); !result && iterator.hasNext();) {
            CoreNode cNode = (CoreNode) iterator.next();

            if(new ActionSetFileManager(cNode).getDefaultActionInfo("trends", "lvl5") != null) {
                result |= true;
            } else
                result |= checkChildrenForDefaultTrends(cNode);
        }
        return result;
    }

    
    /**
     * Determines if default trend graphs exist for the node: for a container, among its
     * tree-viewable descendants; otherwise among the sibling facets of the current action.
     */
    public static boolean checkForDefaultTrends(CoreNode node, WebBrowserSession us)
    {
        boolean hasDefault = false;
        // If the selected node is a container, provide a global copy option
        if (node.isInCategory(8192)) {
            hasDefault = GlobalCopy.checkChildrenForDefaultTrends(node);
        } else {
            ActionSetFileManager fm = new ActionSetFileManager( us.getCurrentTreeLocation() );
            try{
                List siblingTrendFacets =  us.getLocationObject().getCurrentFacet().getParentActionInstance().getFacets(node);
                for (Iterator iterator = siblingTrendFacets.iterator(); iterator.hasNext();) {
                    Facet facet =  (Facet)iterator.next();
                    // key 7 holds the "is default" flag of the action
                    if("true".equalsIgnoreCase(fm.getValue(7, facet.getActionInfo()))) {
                        hasDefault = true;
                        break;
                    }
                }
            } catch (InvalidLocationException e) {
            }
        }

        return hasDefault;
    }

    /**
     * Returns a list<CopyCategory> for all the parameter keys of the passed in HttpServletRequest,
     * which represent CopyCategories. Returns null if there are no parameter keys
     * that represent CopyCategories OR if all parameters have a value of "false".
     *
     * @param req The HttpServletRequest which should have parameters representing CopyCategories.
     * @return list<CopyCategory> for all parameter keys of the request.
     */
    public static List getCloneParameterSettings(HttpServletRequest req) {
        ArrayList list = new ArrayList();
        for (Enumeration en = req.getParameterNames(); en.hasMoreElements(); ) {
            String key = (String) en.nextElement();
            try {
                // Parameter names that are not a CopyCategory throw CJDataValueException and are
                // skipped.
                CopyCategory copyCat = CopyCategory.fromString(key);
                String value = req.getParameter(key);
                // a request parameter must match a CopyCategory enumeration and the value of "true" to be copied
                if ((value != null) && (value.equalsIgnoreCase("true"))) {
                    list.add(copyCat);
                }
            } catch (CJDataValueException direxc) {
                // not a CopyCategory; continue
            }
        }
        // Gives null rather than an empty list, so callers must check for null.
        return (list.size() > 0) ? list : null;
    }

    public static List getReportsAndGraphs(HttpServletRequest req) {
        ArrayList list = new ArrayList();

        boolean hasTrends = areTrendGraphsCopied(req);
        boolean hasReports = areReportsCopied(req);

        for (Enumeration en = req.getParameterNames(); en.hasMoreElements(); ) {
            String key = (String) en.nextElement();
            // not reports or trendgraphs
            if (!key.equals("trend_graphs") && !key.equals("reports")) {
                boolean addThisOne = false;
                // reports
                if (key.indexOf(REPORTPREFIX) == 0) {
                    addThisOne = hasReports;
                    // trends
                } else if (key.indexOf(TRENDPREFIX) == 0) {
                    addThisOne = hasTrends;
                }
                if (addThisOne) {
                    String value = req.getParameter(key);
                    if ((value != null) && (value.equalsIgnoreCase("true"))) {
                        list.add(key);
                    }
                }
            }
        }
        return (list.size() > 0) ? list : null;
    }

    private static List getPrefixedNodes(List primIds, CoreNode srcNode, String prefix) {
        ArrayList results = new ArrayList();
        // Reports and trend graphs are both resolved under the REPORTS child. No REPORTS child or
        // null ids gives null.
        if (srcNode.hasChild(RefName.REPORTS) && primIds != null) {

            Iterator iter = primIds.iterator();
            while (iter.hasNext()) {
                try {
                    String id = (String) iter.next();

                    int index = id.indexOf(prefix);

                    if (index == 0) {
                        // "reportprimitive_abc" gives "abc", because the 16-character prefix is
                        // removed.
                        String refName = id.substring(prefix.length());

                        CoreReportNode node = (CoreReportNode) srcNode.getChild(RefName.REPORTS).getChild(refName);
                        results.add(node);
                    }
                } catch (CoreNotFoundException e) {
                    //just continue;
                }
            }
        }
        return (results.size() > 0) ? results : null;
    }

    public static List getReportNodes(List primIds, CoreNode srcNode) {
        return getPrefixedNodes(primIds, srcNode, REPORTPREFIX);
    }

    public static List getTrendGraphNodes(List primIds, CoreNode srcNode) {
        return getPrefixedNodes(primIds, srcNode, TRENDPREFIX);
    }

    public static boolean areTrendGraphsCopied(HttpServletRequest req) {
        return areItemsCopied(req, "trend_graphs");
    }

    public static boolean areReportsCopied(HttpServletRequest req) {
        return areItemsCopied(req, "reports");
    }

    public static boolean areEmbeddedTrendsCopied(HttpServletRequest req) {
        // The parameter's presence alone counts, even with a value of "false".
        // areAllEmbeddedTrendsCopied needs "true".
        return (req.getParameter("embedded_trends") != null);
    }

    public static boolean areAllEmbeddedTrendsCopied(HttpServletRequest req) {
        return areItemsCopied(req, "embedded_trends");
    }

    private static boolean areItemsCopied(HttpServletRequest req, String key) {
        boolean retVal = false;
        // A null key always gives false.
        if (key != null) {
            String val = req.getParameter(key);
            if (val != null && val.equalsIgnoreCase("true")) {
                retVal = true;
            }
        }
        return retVal;
    }
}
