/*
 * Builds the trends section of a location's navigation by gathering trend logs from the location's
 * points and graphs from graph extensions, then grouping them into action categories defined under
 * the action definition node. createActionCategories drives the work: it prepares the attribute
 * sets to watch, has getTrendsFromPoints fill allTrendLogs through addTrendInfo, and creates one
 * category per definition child. It then adds extension graphs, places the sorted trend records,
 * adds new-graph entries where allowed, and finally adds the visible categories in definition
 * order. While collecting, nodes whose changes should affect the list are registered with the
 * parent action set together with the attributes to watch. The static
 * getLocationRequestForTrendNode goes the other way, finding the action instance whose unique id
 * is the dbid of a trend log's graph node.
 */
package com.callazo.green.web.actionset.processors;

import com.callazo.green.addonsupport.web.Page;
import com.callazo.green.addonsupport.web.SimplePage;
import com.callazo.green.addonsupport.web.URLBase;
import com.callazo.green.addonsupport.web.UserContextFactory;
import com.callazo.green.addonsupport.web.graph.Graph;
import com.callazo.green.addonsupport.web.graph.GraphManagerFactory;
import com.callazo.green.addonsupport.web.graph.GraphType;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Feature;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.BACnetMicroblockAdapter;
import com.callazo.green.core.data.CMnetPointUtility;
import com.callazo.green.core.data.ChangeProperty;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.pagebuilders.ActionInfo;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.core.pagebuilders.SimpleActionInfo;
import com.callazo.green.core.trend.BACnetTrend;
import com.callazo.green.core.trend.TrendAdapter;
import com.callazo.green.directaccess.LocationReference;
import com.callazo.green.directaccess.LocationReferenceFactory;
import com.callazo.green.report.layout.ReportDefinition;
import com.callazo.green.web.LocationRequest;
import com.callazo.green.web.actionset.Action;
import com.callazo.green.web.actionset.ActionCategory;
import com.callazo.green.web.actionset.ActionInstance;
import com.callazo.green.web.actionset.ActionSet;
import com.callazo.green.web.actionset.Facet;
import com.callazo.green.web.reports.ReportHelper;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Used to process NavTab actions that have a trends processor.
 */
public class TrendProcessor extends ActionTypeProcessor {
    private static final CJTrace trace = new CJTrace(TrendProcessor.class);
    /**
     * Set at the start of createActionCategories and used by every helper that registers nodes, so
     * none of those helpers may run before that method has set it.
     */
    private ActionSet actionSet;
    /**
     * TrendInfo records appended by addTrendInfo and read once per createActionCategories call.
     * This class never clears the list, so entries accumulate if one instance is used for several
     * calls.
     */
    private List allTrendLogs = new ArrayList();
    /**
     * These attribute sets stay null until createActionCategories builds them, and each is passed
     * to ActionSet.register for a particular kind of node.
     */
    Set attr_Value;
    Set attr_ActionCat;
    Set attr_DisplayName;
    Set attr_Points;
    Set attr_NetVisible;

    @Override
    public void createActionCategories(ActionSetFileManager fileManager, CoreNode actionDefNode, Action action) {
        // Captured before any helper runs, because getTrendsFromPoints and addGraphsFromExtensions
        // register nodes through this field.
        actionSet = action.getParentActionSet();

        // Sets of attributes to watch on registered nodes
        attr_Value = new HashSet(1);
        attr_Value.add(CoreNode.VALUE);

        attr_ActionCat = new HashSet(1);
        attr_ActionCat.add(CoreNode.ACTION_CATEGORY);

        attr_DisplayName = new HashSet(1);
        CoreNode parentNode = actionDefNode;
        // The display name attribute is looked up for the operator's locale, so the attribute
        // watched is the locale-specific one.
        attr_DisplayName.add(NodeAttribute.lookup(CoreNode.DISPLAY_NAME,
                parentNode.getSession().getUserSession().getOperator().getUserLocale()));

        // Points are watched both for enablement and for renaming, which covers a disabled point
        // becoming enabled and a display name that feeds the sort order.
        attr_Points = new HashSet(2);
        attr_Points.add(ChangeProperty.POINT_ENABLED);
        attr_Points.addAll(attr_DisplayName);

        // Holds the same single attribute as attr_Value, but is passed only when registering
        // network visibility nodes.
        attr_NetVisible = new HashSet(1);
        attr_NetVisible.add(CoreNode.VALUE);

        try {
            parentNode.getSession();
            // Trend logs are collected before any category exists, so allTrendLogs is complete
            // when the placement loop below runs.
            CoreNode loc = fileManager.getLocationCoreNode();
            getTrendsFromPoints(loc);
            // iterate through the list of trend categories and create an empty action category for each one.
            // this will generate a list of buttons.
            List actionCategoryDefList = actionDefNode.evalToNode(RefName.TREND_CATEGORIES.toString()).getSortedChildren();
            // Maps a category reference name to either a real ActionCategory or the HIDDEN marker.
            HashMap categories = new HashMap(actionCategoryDefList.size());
            Iterator trendCatIter = actionCategoryDefList.iterator();
            // HIDDEN is a shared marker for categories that showCategory rejects. A trend whose
            // category is hidden still finds an entry in the map and is not moved to "default",
            // but HIDDEN is never added to the page.
            ActionCategory HIDDEN = new ActionCategory(null, null, action);
            while (trendCatIter.hasNext()) {
                CoreNode categoryDefNode = (CoreNode) trendCatIter.next();

                // Verify we can show it
                if (showCategory(categoryDefNode, action)) {
                    ActionCategory actCat = new ActionCategory(categoryDefNode.getReferenceName(), categoryDefNode.getDisplayName(),
                            action, categoryDefNode);
                    categories.put(categoryDefNode.getReferenceName(), actCat);
                } else {
                    categories.put(categoryDefNode.getReferenceName(), HIDDEN);  // okay to put more than once
                }
            }

            ActionCategory defaultCat = (ActionCategory) categories.get("default");
            addGraphsFromExtensions(action, categories, loc);

            // Sorting by locale-aware display name fixes the order in which instances are added to
            // each category. addTrendInfo replaces null display names with "", which the collator
            // needs.
            Collections.sort(allTrendLogs, new TrendInfoComparator(loc.getSession().getOperator().getUserLocale()));
            Iterator iter = allTrendLogs.iterator();
            while (iter.hasNext()) {
                TrendInfo trendInfo = (TrendInfo) iter.next();
                // The category comes from addTrendInfo, for example "active" for an enabled
                // automatic trend. A name with no map entry gives null, and the trend then falls
                // back to the "default" category.
                ActionCategory actCat = (ActionCategory) categories.get(trendInfo.category);
                try {
                    // Facet definitions are the sorted children of facetpath, evaluated relative
                    // to the location. If that evaluation fails, only this trend is logged and
                    // skipped, and the loop goes on.
                    List facetDefNodeList = loc.evalToNode(trendInfo.facetpath).getSortedChildren();

                    if (actCat == null) {
                        actCat = (ActionCategory) categories.get("default");
                    }
                    ActionInstance instance = actCat.addInstanceToList(trendInfo.instance, trendInfo.displayName,
                            trendInfo.location, fileManager, facetDefNodeList);
                    // The unique id is the dbid of the trend graph node;
                    // getLocationRequestForTrendNode matches on this value later.
                    instance.setUniqueId(trendInfo.uniqueId);

                } catch (CoreExpressionException e) {
                    trace.error("Could not find facets at " + trendInfo.facetpath + " for trend graph report " + trendInfo.instance, e);
                }
             }
            // Entries for creating new graphs are offered only where canCreateHere allows, and
            // always in the "default" category.
            if(canCreateHere(loc)){
                ActionCategory actCat = (ActionCategory) categories.get("default");
                    addCreateGraphFromExtensions(action, actCat, loc);
            }
            
            // iterate through the list again adding all the sorted action categories
            Iterator actionCatIter = actionCategoryDefList.iterator();
            while (actionCatIter.hasNext()) {
                String catName = ((CoreNode) actionCatIter.next()).getReferenceName();
                ActionCategory actCat = (ActionCategory) categories.get(catName);
                if (actCat != null && actCat != HIDDEN) {
                    addCategory(actCat);
                }
            }
            action.getParentActionSet().register(actionDefNode, null, true);

        } catch (CoreExpressionException e) {
            // Only a failure to resolve the trend categories definition reaches this point. It is
            // logged with its cause, and the runtime exception thrown afterwards carries only the
            // message.
            trace.error("Could not create action elements for action def node " + actionDefNode.getPath(), e);
            throw new CJRuntimeException("Could not create action elements for action def node " + actionDefNode.getPath());
        }
    }

    /**
     * Returns true only for a node in category 16 that either has no equipment or is itself its
     * equipment, which the code checks by comparing dbids. Every other node gets false.
     */
    private boolean canCreateHere(CoreNode here){
        if(here.isInCategory(16)){
            try {
                CoreNode equip = here.findMyEquipment();
                return (equip.getDbid() == here.getDbid());
            }catch(CoreNotFoundException e){
                //No equipment, so return true
                return true;
            }
        }
        return false;
    }
    
    /**
     * Both extension lookups build a location reference from the node and a user context from its
     * session, then query the shared graph manager.
     */
    private List<GraphType> getGraphTypesFromExtensions(CoreNode locNode){
        LocationReference locationRef =  LocationReferenceFactory.fromNode(locNode);
        return GraphManagerFactory.instance().getAllGraphTypes(UserContextFactory.create(locNode.getSession().getUserSession()), locationRef);
    }
    
    private List<Graph> getGraphsFromExtensions(CoreNode locNode){
        LocationReference locationRef =   LocationReferenceFactory.fromNode(locNode);
        return GraphManagerFactory.instance().getAllGraphs(UserContextFactory.create(locNode.getSession().getUserSession()), locationRef);
    }
    
    /**
     * Adds one instance to the default category for each graph type that has a new-graph URL,
     * visiting types in case-insensitive display name order. Each instance has a single facet,
     * named "default", that opens that URL.
     */
    private void addCreateGraphFromExtensions(Action action, ActionCategory defaultActCat, CoreNode locNode){
        final PropertyResource pr = new PropertyResource(locNode.getSession().getOperator().getUserLocale(), "StaticText");
        final List<GraphType> graphTypes = getGraphTypesFromExtensions(locNode);
        //Sort by display name ignore case
        ActionCategory actCat = defaultActCat;
        String resourceKey = "Trend_New_Single";
        Collections.sort(graphTypes, new Comparator<GraphType>() {
            @Override
            public int compare(GraphType g1, GraphType g2){
                return g1.getDisplayName().compareToIgnoreCase(g2.getDisplayName());
        }});
        
        int instNum = 0; //Needed to make sure instance names are unique

        for(GraphType graphType : graphTypes ){
            final ArrayList<Facet> facets  = new ArrayList<Facet>();
            URLBase newGraphURL = graphType.getNewGraphURL();
            // The counter grows for every type, including types skipped for lack of a URL. For
            // example, sorted types named "a" and "b" give instance names "num0a" and "num1b".
            String instanceName = "num" + instNum++ + graphType.getName();
            String displayName = graphType.getDisplayName();
            if(newGraphURL != null){
                // The label is the Trend_New_Single text from the StaticText resource in the
                // operator's locale, looked up with the type's display name.
                String typeName = pr.lookup(resourceKey, displayName);
                ActionInfo info = new SimpleActionInfo(actCat.getParentAction().getName(), actCat.getName(), instanceName, "default", newGraphURL.toString(), false, "lvl5");
                Page page = new SimplePage("default", "default", "",1, newGraphURL.toString(), true);
                Facet facet = new Facet(page, info, locNode.getSession().getUserSession());
                facets.add(facet);
                actCat.addInstanceToList(instanceName, typeName, locNode.getPath(), facets, facet);
            }
        }
    }
    
    /**
     * Places each extension graph, in case-insensitive display name order, into the category named
     * by its trend category's reference name. The graph's page list supplies one facet per page.
     */
    private void addGraphsFromExtensions(Action action, HashMap categories, CoreNode locNode){
        final List<Graph> graphs = getGraphsFromExtensions(locNode);
        //Sort by display name ignore case
        Collections.sort(graphs, new Comparator<Graph>() {
            @Override
            public int compare(Graph g1, Graph g2){
                return g1.getDisplayName().compareToIgnoreCase(g2.getDisplayName());
        }});
        ActionCategory actCategory;
        String instanceName;
        String displayName;
        for(Graph graph : graphs ){
            final ArrayList<Facet> facets  = new ArrayList<Facet>();
            instanceName = graph.getReferenceName();
            displayName = graph.getDisplayName();
            // The lookup can return a real category, the HIDDEN marker, or null for a name that no
            // definition declares.
            actCategory = (ActionCategory)categories.get(graph.getTrendCategory().getReferenceName());

            // The watcher is registered for every graph, including graphs that the check below
            // leaves off the page.
            actionSet.register(graph.getWatcher());
            
            // A graph without pages or without a known category is not shown. Otherwise the first
            // page's facet is passed as the extra facet argument.
            if(!graph.getPages().isEmpty() && actCategory != null){
                for(Page page : graph.getPages()){
                    ActionInfo info = new SimpleActionInfo(actCategory.getParentAction().getName(), actCategory.getName(), instanceName, page.getName(), page.getURL().toString(), false, "lvl5");
                    facets.add(new Facet( page, info, locNode.getSession().getUserSession()));
                }
                String altPath = graph.getAlternateLocationPath();
                // The instance points at the graph's alternate location path when one is given;
                // otherwise it points at the current location.
                String path = (  altPath == null?locNode.getPath(): altPath);
                actCategory.addInstanceToList(instanceName, displayName, path, facets, facets.get(0));
            }
        }
    }

    /**
     * Uses the location's equipment node to decide whether the points are BACnet; if no equipment
     * is found, they are treated as non-BACnet. A location in category 8192 or 1048576 is handled
     * as a container, and any other node is handled as a single point.
     */
    private void getTrendsFromPoints(CoreNode loc) {
        boolean isBACnet = false;
        try {
            CoreNode parentNode = loc.findMyEquipment();
            isBACnet = parentNode instanceof CoreBACnetEquipmentNode;
        } catch (CoreNotFoundException e) {
        }
        if (loc.isInCategory(8192) || loc.isInCategory(1048576)) {  // then we get the points under it and make sure we add the auto points
            List children = loc.getSortedChildren();
            Iterator iterator = children.iterator();
            while (iterator.hasNext()) {
                CoreNode pointNode = (CoreNode) iterator.next();
                addTrendsForPoint(pointNode, isBACnet);
            }

            // at this point we need to inject the color trend if it exists.
            addColorTrend(loc, isBACnet);
        } else {
            addTrendsForPoint(loc, isBACnet);       // it is a point
        }
    }

    /**
     * Injects a trend point for the Color Trend graph that is inside the trends folder
     *
     * @param loc the location with the trend point to add to the list.
     */
    private void addColorTrend(CoreNode loc, boolean BACnet) {
        // The color trend is added only when the TimeMachine feature is supported. A missing color
        // trend node under the trends folder is silently skipped.
        if (Feature.TimeMachine.isSupported()) {
            try {
                CoreNode colorTrend = loc.evalToNode(RefName.DB_TRENDS + "/" + RefName.COLORTREND);
                addTrendsForPoint(colorTrend, BACnet);
            } catch (CoreExpressionException e) {
                // Ignore
            }
        }
    }

    /**
     * Dispatches on node type to the helper that knows where that kind of node keeps its trend
     * logs. Any CoreNotFoundException from a helper ends the whole method quietly, so checks that
     * have not run yet are skipped.
     */
    private void addTrendsForPoint(CoreNode pointNode, boolean isBACnet) {
        try {
            int type = pointNode.getNodeType();
            if (type == 256)          // check first for airflow loop
                addTrendsForAirFlow(pointNode);
            if (type == 282)          // PID loop
                addTrendsForPID(pointNode);

            if (type == 269 || type == 272) addTrendForRS(pointNode);
            if (type == 270) addTrendForBAF(pointNode);
            // The checks above are separate if statements, so a node of type 256, 282, 269, 272 or
            // 270 also continues into this chain. There it may match the trend-node or category 64
            // branch.
            if (type == 277) addTrendForBYP(pointNode);
            else if (type == 273 || type == 289) addTrendForBSPT(pointNode);
            else if (type == 211 && pointNode.getParent().getNodeType() == 256) {
                // then we know it is a automatic trend logs that needs to be under the labels flow_input_trend OR
                // the percent_of_max trend_log.
                CoreNode trendLogNode = pointNode.getChild("flow_input_trend");
                // If the first child lookup throws, the outer catch also skips
                // percent_of_max_trend.
                addTrendInfo(trendLogNode, trendLogNode.getChild("~trend"), null, null);
                //same for percent_of_max_trend_log
                trendLogNode = pointNode.getChild("percent_of_max_trend");
                addTrendInfo(trendLogNode, trendLogNode.getChild("~trend"), null, null);
            } else if (TrendAdapter.isTrendNode(pointNode)) {
                // the node is a trend log itself; no alternate reference name or display name
                addTrendInfo(pointNode, pointNode.getChild("~trend"), null, null);

            } else if (pointNode.isInCategory(64)) {
                // Non-BACnet points count as enabled here. For BACnet points the microblock
                // adapter decides, and a disabled point is only registered, so a later enable can
                // be seen.
                boolean pointEnabled = true;
                if (isBACnet) {
                    pointEnabled = new BACnetMicroblockAdapter(pointNode).isEnabledPoint();
                }
                if (pointEnabled) {
                    CoreNode trendGraphNode = pointNode.getChild("trend_log").getChild("~trend");
                    addTrendInfo(pointNode, trendGraphNode, null, null);
                } else {
                    // register this point and watch to see if it ever becomes enabled
                    actionSet.register(pointNode, attr_Points, false);
                }
            }
        } catch (CoreNotFoundException e) {
        }
    }

    /**
     * Adds four trends: the two setpoint points' embedded logs through addNestedTrendLog, then the
     * zone temperature and occupancy status logs that sit directly under the node. A missing child
     * stops the remaining additions, because the exception propagates.
     */
    private void addTrendForBSPT(CoreNode bsptNode) throws CoreNotFoundException {
        addNestedTrendLog(bsptNode, "effective_cool_setpoint");
        addNestedTrendLog(bsptNode, "effective_heat_setpoint");
        CoreNode zttl = bsptNode.getChild("zone_temp_trend_log");
        // Names join the node's and the child's names. For example, reference "rm1" with display
        // "Room 1" and a child displayed as "Zone Temp" give "rm1_zone_temp_trend_log" and "Room 1
        // - Zone Temp".
        String useRef = bsptNode.getReferenceName() + '_' + zttl.getReferenceName();
        String useDisp = bsptNode.getDisplayName() + " - " + zttl.getDisplayName();
        addTrendInfo(zttl, zttl.getChild("~trend"), useRef, useDisp);
        CoreNode ostl = bsptNode.getChild("occ_status_trend_log");
        useRef = bsptNode.getReferenceName() + '_' + ostl.getReferenceName();
        useDisp = bsptNode.getDisplayName() + " - " + ostl.getDisplayName();
        addTrendInfo(ostl, ostl.getChild("~trend"), useRef, useDisp);
    }

    /**
     * Reads the trend from the named inner point's trend_log child and prefixes the inner point's
     * names with the outer node's names, as in addTrendForBSPT.
     */
    private void addNestedTrendLog(CoreNode mbNode, String refName) throws CoreNotFoundException {
        CoreNode innerPointNode = mbNode.getChild(refName);
        CoreNode trendGraphNode = innerPointNode.getChild("trend_log").getChild("~trend");
        String useRef = mbNode.getReferenceName() + '_' + innerPointNode.getReferenceName();
        String useDisp = mbNode.getDisplayName() + " - " + innerPointNode.getDisplayName();
        addTrendInfo(innerPointNode, trendGraphNode, useRef, useDisp);
    }
    
    /**
     * This method and the two below read one fixed child's embedded log, but name the instance
     * after the outer node. For example, an outer node "rs1" gives instance "rs1", not
     * "zone_temp".
     */
    private void addTrendForRS(CoreNode rsNode) throws CoreNotFoundException {
        CoreNode pointNode = rsNode.getChild("zone_temp");
        CoreNode trendGraphNode = pointNode.getChild("trend_log").getChild("~trend");
        addTrendInfo(pointNode, trendGraphNode, rsNode.getReferenceName(), rsNode.getDisplayName());
    }
    
    private void addTrendForBAF(CoreNode bafNode) throws CoreNotFoundException {
        CoreNode pointNode = bafNode.getChild("flow_input");
        CoreNode trendGraphNode = pointNode.getChild("trend_log").getChild("~trend");
        addTrendInfo(pointNode, trendGraphNode, bafNode.getReferenceName(), bafNode.getDisplayName());
    }
 
    private void addTrendForBYP(CoreNode bypNode) throws CoreNotFoundException {
        CoreNode pointNode = bypNode.getChild("press_input");
        CoreNode trendGraphNode = pointNode.getChild("trend_log").getChild("~trend");
        addTrendInfo(pointNode, trendGraphNode, bypNode.getReferenceName(), bypNode.getDisplayName());
    }

    /* Adds the trends of the points under an airflow object. */
    private void addTrendsForAirFlow(CoreNode airflowNode) {
        String airflowName = airflowNode.getReferenceName() + '_';
        String airflowDisplay = airflowNode.getDisplayName() + " - ";

        // Type 211 points have two separate trend log children, while every other point has one
        // embedded trend_log.
        List airFlowPoints = CoreNode.sort(airflowNode.getChildrenByCategory(64));
        Iterator iterator = airFlowPoints.iterator();
        while (iterator.hasNext()) {
            CoreNode pointNode = (CoreNode) iterator.next();
            try {
                // BAI points carry a flow input trend and a percent of max trend
                if (pointNode.getNodeType() == 211) {
                    CoreNode trendLogNode = pointNode.getChild("flow_input_trend");
                    addTrendInfo(trendLogNode, trendLogNode.getChild("~trend"),
                            airflowName + trendLogNode.getReferenceName(), airflowDisplay + trendLogNode.getDisplayName());
                    //same for percent_of_max_trend_log
                    trendLogNode = pointNode.getChild("percent_of_max_trend");
                    addTrendInfo(trendLogNode, trendLogNode.getChild("~trend"),
                            airflowName + trendLogNode.getReferenceName(), airflowDisplay + trendLogNode.getDisplayName());
                } else {
                    // send along the embedded trend_log and the airflow name and airflow display so we can
                    // save it with the trends
                    CoreNode trendGraphNode = pointNode.getChild("trend_log").getChild("~trend");
                    addTrendInfo(pointNode, trendGraphNode, airflowName + pointNode.getReferenceName(), airflowDisplay + pointNode.getDisplayName());
                }
            } catch (CoreNotFoundException ex) {
                trace.error("Could not find the trend nodes under the BAIRFLOW's BAI point", ex);
            }
        }
    }

    /*
    * 1.) loop_in_control_trendlog
    * 2.) BAV point with embedded trend
    */
    private void addTrendsForPID(CoreNode pidNode) {
        // Adds the loop-in-control trend under the PID node itself, then the embedded trend of
        // each child of type 213. A failure is logged per step, so one missing log does not block
        // the others.
        String pidName = pidNode.getReferenceName() + '_';
        String pidDisplay = pidNode.getDisplayName() + " - ";
        try {
            CoreNode loopNode = pidNode.getChild("loop_in_control_trendlog");
            CoreNode loopGraphNode = loopNode.getChild("~trend");
            // The instance name uses the graph node's reference name, while the display text uses
            // the trend log node's display name.
            addTrendInfo(pidNode, loopGraphNode, pidName + loopGraphNode.getReferenceName(), pidDisplay + loopNode.getDisplayName());
        } catch (CoreNotFoundException ex) {
            trace.error("Could not find the loop_in_control_trendlog trend node under the BPID", ex);
        }
        // Children are sorted before their trends are added to allTrendLogs, though the final
        // order is set later by the display-name sort.
        List points = CoreNode.sort(pidNode.getChildrenByType((short) 213));
        Iterator iterator = points.iterator();
        while (iterator.hasNext()) {
            CoreNode pointNode = (CoreNode) iterator.next();

            try {
                CoreNode trendGraphNode = pointNode.getChild("trend_log").getChild("~trend");
                addTrendInfo(pointNode, trendGraphNode, pidName + pointNode.getReferenceName(), pidDisplay + pointNode.getDisplayName());

            } catch (CoreNotFoundException ex) {
                trace.error("Could not find the trend nodes under the BPID's BAV point", ex);
            }
        }
    }

    /**
     * The trend log is the graph node's parent, and that parent's visibility and adapter decide
     * the outcome. The report bean supplies the category and facet path. The record joins
     * allTrendLogs at once for BACnet or adapterless trends, but for other adapters only when the
     * point is enabled and a display name source is found.
     */
    private void addTrendInfo(CoreNode pointNode, CoreNode trendGraphNode, String alternateName, String alternateDisplay) throws CoreNotFoundException {
        // invisible trends are quietly skipped
        if (!trendGraphNode.getParent().getIsInvisible()) {
            ReportDefinition bean = ReportHelper.getReportBean(trendGraphNode);
            TrendInfo info = new TrendInfo();
            TrendAdapter trendAdapter = null;
            // Check whether the trend is enabled or disabled.
          try
          {
                // For "automatic" trends the category becomes "inactive" if the trend is disabled,
                // or if the parent decides visibility and the trend is not network visible;
                // otherwise it becomes "active". If any step throws, the category is reset to the
                // bean's raw value, which may be null, and with no matching category the default
                // one is used.
                trendAdapter =  TrendAdapter.getMyAdapter(trendGraphNode.getParent());
                info.category = bean.getCategoryDefName();
                if (info.category == null)
                    info.category = "default";
                if (info.category.equals("automatic")) {
                    if (trendAdapter.isEnabled()) {
                        if (trendAdapter.isTrendVisiblityDeterminedByParent()) {
                            if (!trendAdapter.isNetworkVisible()) {
                                info.category = "inactive";
                            } else {
                                info.category = "active";  //automatic and enabled and visible to network
                            }
                        } else {
                            info.category = "active";  //automatic and enabled
                        }
                    } else {
                        info.category = "inactive";  //automatic but not enabled
                    }
                }
            } catch (CJException | IllegalArgumentException e) {
                // Not TrendAdapter, must be Historian graph just take the category.
                info.category = bean.getCategoryDefName();
            }
            // The facet path is later evaluated relative to the location in
            // createActionCategories.
            info.facetpath = bean.getFacetPath();
            // BACnet and historian trends honour alternateName and alternateDisplay; the CMnet branch below
            // always uses the point's reference name and the adapter's report display name.
            if (trendAdapter instanceof BACnetTrend || trendAdapter == null) {
                // For BACnet and adapterless trends, null alternates fall back to the point's own
                // reference and display names.
                info.location = trendGraphNode.getPath();
                info.instance = alternateName == null ? pointNode.getReferenceName() : alternateName;
                info.displayName = alternateDisplay == null ? pointNode.getDisplayName() : alternateDisplay;
                info.uniqueId = trendGraphNode.getDbidObject().toString();
                allTrendLogs.add(info);
            }
            // BACnet trends register the point, the graph node and the enabled node. Depending on
            // the option flags, they also register a network visibility node. A missing node stops
            // the registrations still pending, but the record has already been added.
            if (trendAdapter instanceof BACnetTrend) {
                actionSet.register(pointNode, attr_Points, false);
                actionSet.register(trendGraphNode, attr_ActionCat, false);
                try {
                    actionSet.register(trendAdapter.getEnabledNode(), attr_Value, false);
                    if (trendAdapter.isTrendVisiblityDeterminedByParent()) {
                        // For a parent of type other than 273 and 289, or one without the
                        // use_orphan_trend_net_visible flag, the parent's Network_Visible node is
                        // watched. When the flag is present, only its value "true" leads to a
                        // watch, chosen by the trend log's reference name; any other value or log
                        // name watches nothing.
                        if (((trendAdapter.getNode().getParent().getNodeType() != 273) 
                            && (trendAdapter.getNode().getParent().getNodeType() != 289)) 
                            || (!trendAdapter.getNode().getParent().getChild("option_present_flags")
                               .hasChild("use_orphan_trend_net_visible"))) {
                            actionSet.register(trendAdapter.getNode().getParent().getChild("Network_Visible"), attr_NetVisible, false);
                        } else if (trendAdapter.getNode().getParent().getChild("option_present_flags")
                            .getChild("use_orphan_trend_net_visible").getValueString().equals("true")) {
                            // watch the network visible attribute belonging to this trend log
                            if (trendAdapter.getNode().getReferenceName().equals("zone_temp_trend_log")) {
                                actionSet.register(trendAdapter.getNode().getParent().getChild("zone_trend_network_visible"), attr_NetVisible, false);
                            } else if (trendAdapter.getNode().getReferenceName().equals("occ_status_trend_log")) {
                                actionSet.register(trendAdapter.getNode().getParent().getChild("occ_trend_network_visible"), attr_NetVisible, false);
                            }
                        }
                    }
                } catch (CoreNotFoundException cnfe) {
                }
            } else if (trendAdapter != null) {
                // Trends from other adapters are listed only when isCmnetPointEnabled returns
                // true. The record uses the point's reference name and the adapter's report
                // display name.
                if (isCmnetPointEnabled(pointNode) ) {
                    info.location = trendGraphNode.getPath();
                    alternateDisplay = trendAdapter.getReportDisplayName(null); //Ignores Trend Description, only get existing displayname.
                    info.instance = pointNode.getReferenceName();
                    info.displayName = alternateDisplay;
                    info.uniqueId = trendGraphNode.getDbidObject().toString();

                    CoreNode displaySource = null;
                    try {
                        // If no display name source is found, the record is not added and nothing
                        // is registered. The message is traced only when tracing is on.
                        displaySource = trendAdapter.getDisplayNameSource();
                        allTrendLogs.add(info);
                        actionSet.register(trendGraphNode, attr_ActionCat, false);
                        actionSet.register(displaySource, attr_Value, false);
                        actionSet.register(trendAdapter.getEnabledNode(), attr_Value, false);
                        
                    } catch (CJException e) {
                        if (trace.on) {
                            trace.error("Could not locate trend source to register updates with.");
                        }
                    }
                }
            }

            if (info.displayName == null) // stops NPE when sorting the trend list
                info.displayName = "";

        }
    }

    /**
     * Returns true when a madj parameter exists. Otherwise it reads the chan parameter, returning
     * false for 0 and true for any other number. Any failure on the channel path also returns
     * true.
     */
    private boolean isCmnetPointEnabled(CoreNode pointNode) {
        try {
            pointNode.evalToNode("~parameters/madj");
            return true;  //The existence of "madj" IMPLIES it is enabled.
        } catch (CoreExpressionException e) {
            try {
                CoreNode channelNode = pointNode.evalToNode("~parameters/chan");
                // The channel node is registered before the decision, so a channel that is 0 now
                // can still be noticed when it changes.
                int channelNumber = CMnetPointUtility.getIntValue(channelNode, 0);
                actionSet.register(channelNode, attr_Value, false);
                if (channelNumber != 0) return true;
                return false;  //no channel number means this point cannot have had it's value set.
            } catch (Exception e1) {
                return true;
            }
        }
    }

    /**
     * Evaluates the action set's location path from the trend log node, then searches the "trends"
     * action's categories for an instance whose unique id equals the dbid of the log's ~trend
     * child.
     */
    public static LocationRequest getLocationRequestForTrendNode(ActionSet as, CoreNode trendLogNode, String facet) throws CoreExpressionException {
        CoreNode location = trendLogNode.evalToNode(as.getLocationPath());
        LocationRequest request = new LocationRequest(as.getLocationPath(), as.getType());

        // This dbid has the same form as the unique id set in createActionCategories, which is why
        // the case-insensitive match below can find the instance.
        CoreNode trendGraphNode = trendLogNode.evalToNode("~trend");
        String uniqueId = trendGraphNode.getDbidObject().toString();
        Action trendAction = as.getActionByName("trends", location);
        Iterator actionIter = trendAction.getActionCategories(location).iterator();
        ActionCategory actionCategory;
        ActionInstance actionInstance;
        while (actionIter.hasNext()) {
            actionCategory = (ActionCategory) actionIter.next();
            Iterator catIter = actionCategory.getActionInstances(location).iterator();
            while (catIter.hasNext()) {
                actionInstance = (ActionInstance) catIter.next();
                // Instances without a unique id, such as extension graphs and new-graph entries,
                // never match.
                if (actionInstance.getUniqueId() != null && actionInstance.getUniqueId().equalsIgnoreCase(uniqueId)) {
                    request.getUrlBean().setAction(actionInstance.getParentActionCategory().getParentAction().getName());
                    request.getUrlBean().setActionCategory(actionInstance.getParentActionCategory().getName());
                    request.getUrlBean().setActionInstance(actionInstance.getName());
                    request.getUrlBean().setFacet(facet);
                    return request;
                }
            }
        }
        // With no match, the request keeps only the location path and type, with no action,
        // category, instance or facet set.
        return request;
    }

    /**
     * Holds one trend log's placement data. Category selects the button group, instance and
     * displayName name the entry, location is the graph node's path, facetpath locates the facet
     * definitions, and uniqueId is the graph node's dbid.
     */
    private class TrendInfo {
        String category;
        String instance;
        String displayName;
        String location;
        String facetpath;
        String uniqueId; // unique id of the trend
    }


    /**
     * Used to compare two TrendInfos in order to sort them
     * by their display names.
     */
    public static class TrendInfoComparator implements Comparator {
        Collator collator;

        /**
         * The collator follows the operator's locale, so display names sort by that language's
         * rules rather than by raw character codes.
         */
        public TrendInfoComparator(Locale locale) {
            collator = Collator.getInstance(locale);
        }

        @Override
        public int compare(Object o1, Object o2) {
            TrendInfo one = (TrendInfo) o1;
            TrendInfo two = (TrendInfo) o2;
            // Both display names must be non-null, which addTrendInfo ensures by replacing null
            // with "".
            return collator.compare(one.displayName, two.displayName);
        }
    }
}
