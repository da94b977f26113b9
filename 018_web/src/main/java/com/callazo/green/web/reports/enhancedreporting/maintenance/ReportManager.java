package com.callazo.green.web.reports.enhancedreporting.maintenance;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreReportNode;
import com.callazo.green.report.layout.ReportDefinition;
import com.callazo.green.web.actionset.Action;
import com.callazo.green.web.actionset.ActionCategory;
import com.callazo.green.web.actionset.ActionInstance;
import com.callazo.green.web.actionset.ActionSet;

import java.util.ArrayList;
import java.util.List;

/**
 * The reports an action offers at a tree location: the instances of the action's categories in
 * the location's action set (see actionset.processors.ReportProcessor for the report actions) whose
 * location is a report node. Instances that show something else (the new-report entry shows the
 * location itself) are left out.
 */
public class ReportManager {

    private final List<ReportDefinition> reportDefs = new ArrayList<ReportDefinition>();

    /**
     * @param currentActionRefName the name of the action in the location's action set; an action
     *            the location does not have offers no reports
     * @throws CJException when there is no location
     */
    public ReportManager(String currentActionRefName, CoreNode treeLocation) throws CJException {
        if (treeLocation == null)
            throw new CJException("No tree location for the reports of action " + currentActionRefName);
        Action action = new ActionSet(treeLocation, "action-set").getActionByName(currentActionRefName, treeLocation);
        if (action == null)
            return;
        for (ActionCategory category : action.getActionCategories(treeLocation)) {
            for (ActionInstance instance : category.getActionInstances(treeLocation)) {
                try {
                    CoreNode node = instance.getLocationNode(treeLocation.getSession());
                    if (node instanceof CoreReportNode)
                        reportDefs.add(new ReportDefinition(node));
                } catch (CoreNotFoundException e) {
                    // the instance's node is gone: it offers no report
                }
            }
        }
    }

    /** The report definitions, in the order of the action's categories and instances. */
    public List getReportDefsAtThisLocation() {
        return reportDefs;
    }
}
