/*
 * Builds the report action categories for an action set location. createActionCategories creates a
 * ReportActionBuilder, whose constructor maps each visible report category definition to an
 * ActionCategory. It then runs three passes that add instances to those categories: built-in adhoc
 * reports, custom reports under the location's reports node, and a create-new-report entry. The
 * filled map goes to addCategories, and the location's reports node is registered with the parent
 * action set. A CoreNotFoundException from any pass is logged and ends the build, while a
 * CoreExpressionException is logged and rethrown unchecked.
 */
package com.callazo.green.web.actionset.processors;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreReportNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.report.layout.ReportDefinition;
import com.callazo.green.web.actionset.Action;
import com.callazo.green.web.actionset.ActionCategory;
import com.callazo.green.web.actionset.ActionInstance;
import com.callazo.green.web.reports.ReportHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReportProcessor extends ActionTypeProcessor {

	private static final CJTrace trace = new CJTrace(ReportProcessor.class);

	/**
	 * Holds the state for one createActionCategories call; each add pass reads and fills the same
	 * categories map, so the passes must run after construction.
	 */
	private static class ReportActionBuilder {
		private CoreNode actionDefNode;
		private Action action;
		private CoreDataSession session;
		private CoreNode loc;
		/**
		 * Reference name to ActionCategory, only for category definitions that passed
		 * showCategory.
		 */
		private Map categories;
		/**
		 * Every category reference name under the definition, hidden ones included; the values are
		 * placeholders and only key presence is checked.
		 */
		private Map allCategories;
		private ActionTypeProcessor reportProcessor;
		private ActionSetFileManager fileManager;
		/**
		 * Attributes handed to register for each custom report: reference name, action category
		 * and the display name for the operator's locale.
		 */
		private Set attrs;

		public ReportActionBuilder(ActionTypeProcessor reportProcessor, CoreNode actionDefNode, Action action,
						   CoreDataSession session, CoreNode loc, ActionSetFileManager fileManager)
						   throws CoreExpressionException {
			this.actionDefNode = actionDefNode;
			this.action = action;
			this.session = session;
			this.loc = loc;
			this.reportProcessor = reportProcessor;
			this.fileManager = fileManager;

			this.attrs = new HashSet(3);
			attrs.add(CoreNode.REFERENCE_NAME);
			attrs.add(CoreNode.ACTION_CATEGORY);
			attrs.add(NodeAttribute.lookup(CoreNode.DISPLAY_NAME, session.getUserSession().getOperator().getUserLocale()));

			// Must stay after the field assignments above, because the map builder reads
			// actionDefNode, action and reportProcessor.
			this.categories = createCategoryToActionCategoryMap();
		}

		private Map createCategoryToActionCategoryMap() throws CoreExpressionException {
			// The "#reportCategories" expression is evaluated against the action definition node;
			// a failure propagates out of the constructor as CoreExpressionException.
			List actionCategoryDefList = actionDefNode.evalToNode(PATH_TO_ACTIONCATEGORYLIST_DEF).getSortedChildren();

			Map categoryToActionCategoryMap = new HashMap(actionCategoryDefList.size());
			allCategories = new HashMap(actionCategoryDefList.size());

			Iterator actionCatIter = actionCategoryDefList.iterator();
			while(actionCatIter.hasNext()) {
				CoreNode categoryDefNode = (CoreNode) actionCatIter.next();

				// A hidden category is left out of the map but still recorded in allCategories
				// below, which makes its custom reports disappear rather than fall back to
				// "default".
				if (reportProcessor.showCategory(categoryDefNode, action)) {
					ActionCategory actCat = new ActionCategory(categoryDefNode.getReferenceName(),
							categoryDefNode.getDisplayName(),
							action,
							categoryDefNode);

					categoryToActionCategoryMap.put(categoryDefNode.getReferenceName(),actCat);

				}

				// With duplicate reference names, the later definition replaces the earlier one in
				// both maps.
				allCategories.put(categoryDefNode.getReferenceName(), new Object());
			}

			return categoryToActionCategoryMap;
		}

		private void addCategoriesForBuiltinReports() throws CoreNotFoundException, CoreExpressionException {
			//Handle built-in reports
			if("protocol_mapping_report".equals(action.getName())) {
				return;
			}
			ReportHelper helper = new ReportHelper(session);
			Iterator reportDefsIter = helper.getAllReportDefsAllowedForLicense().iterator();
			while(reportDefsIter.hasNext()) {
				ReportDefinition reportBean = (ReportDefinition)reportDefsIter.next();
				// A report is kept only if it is allowed for the location's product, is adhoc, and
				// matches both the tree type and the node type of the action set's location.
				if (!ReportHelper.isReportAllowedForProduct(loc, reportBean.getReportNode())) {
					continue;
				}
				if (!reportBean.isAdhoc()) {
					continue;
				}
				CoreNode treeLocation = action.getParentActionSet().getLocationNode(session);
				if (!reportBean.hasTree(treeLocation.getTreeType()) || !reportBean.hasNode(treeLocation.getNodeType())) {
					continue;
				}

				// Unlike custom reports, a built-in report whose category is unknown or hidden is
				// skipped, with no "default" fallback.
				ActionCategory actCat = (ActionCategory)categories.get(reportBean.getCategoryDefName());
				if(actCat != null) {

					CoreNode reportNode;
					CoreNode actionInstanceDefNode;
					try {
						// The report's node is looked up under /defs/reports by its ref name, and
						// its "facets" child supplies the instance definition; if either is
						// missing, the error is logged and the report is skipped.
						reportNode = loc.evalToNode("/defs/reports/"+reportBean.getRefName());
						actionInstanceDefNode = reportNode.getChild("facets");

					} catch (CoreNotFoundException e) {
						trace.error("Failed to find the default instance node for adhoc report: " + reportBean.getRefName());
						continue;
					}
					
					if(reportProcessor.showInstance(actionInstanceDefNode, actCat)) {
						ActionInstance instance = actCat.addInstanceToList(reportBean.getRefName(),
								reportBean.getDisplayName(),
								reportNode.getFullPath(),
								fileManager,
								actionInstanceDefNode.getSortedChildren());

						// The unique id is the report node's database id as a string, so repeated
						// builds give the same id.
						instance.setUniqueId(reportNode.getDbidObject().toString());
					}

				}
			}
		}

		private void addCategoriesForCustomReports() throws CoreNotFoundException, CoreExpressionException {
			if (!loc.hasChild(RefName.REPORTS)) { //doesn't have a reports node
				return;
			}

			// handle custom reports
			CoreNode reports = loc.getChild(RefName.REPORTS);   // get actual reports node
			// Children of node type 35 are sorted and each is cast to CoreReportNode, so every
			// such child must be of that class.
			List reportList = CoreNode.sort(reports.getChildrenByType((short) 35)); //find nodes under the reports node

			Iterator reportsIter = reportList.iterator();
			while(reportsIter.hasNext()) {				
				CoreReportNode report = (CoreReportNode) reportsIter.next();	
				
				try {
					// This first evaluation only checks that the definition attribute resolves; an
					// expression failure logs and skips the report before it is registered.
					report.evalToNode(report.getAttribute(CoreNodeConstants.DEFINITION));
				} catch (CoreExpressionException e) {
					trace.error("Failed to find the report definition for Report: "+report.getFullPath());
					continue;
				}				
				if (!ReportHelper.isReportAllowedForLicense(report) || report.isTrendGraph()) {
					continue;
				}
				// Registration happens before the category check, so a report is registered even
				// when it ends up in no category.
				action.getParentActionSet().register(report, attrs, false);
												
				ReportDefinition reportBean = ReportHelper.getReportBean(report);
				CoreNode actionInstanceDefNode;
				try {
					// The definition is evaluated again to reach its "facets" child; if that child
					// is missing, the report is skipped after it has been registered.
					actionInstanceDefNode = report.evalToNode(report.getAttribute(CoreNodeConstants.DEFINITION)).getChild("facets");
				} catch (CoreNotFoundException e) {
					trace.error("Failed to find the default instance node for Report: "+report.getFullPath());
					continue;
				}
				
				//need to check categories against reportDefs
				ActionCategory actCat = (ActionCategory)categories.get(reportBean.getCategoryDefName());
				// Category resolution works like this: a visible category is used directly; a name
				// found in no definition goes to "default"; a defined but hidden name stays null
				// and is skipped. For example, a hidden "perf" is skipped, while an undefined
				// "xyz" goes into "default" if that category is visible.
				if(actCat == null) {
					if(allCategories.get(reportBean.getCategoryDefName()) == null) { //check all categories
						//does not match a known category, put it in "default"
						actCat = (ActionCategory)categories.get("default");
					}
				}
				
				if(actCat != null) {
					
					ActionInstance instance = actCat.addInstanceToList(reportBean.getRefName(),
							 reportBean.getDisplayName(),
							 report.getFullPath(),
							 fileManager,
							 actionInstanceDefNode.getSortedChildren());
					
					 instance.setUniqueId(report.getDbidObject().toString());					 
				}
			}

		}
		private void addCreateReportAction() {
			// The entry needs a "new" child on the definition and functional privilege 215 for the
			// session's operator; the location must also be in tree 1 and the product must grant
			// installer report privileges.
			if(actionDefNode.hasChild("new") && actionDefNode.getSession().getOperator().hasFunctionalPrivilege(215) ) {
				if (loc.isInTree(1) && CoreProduct.hasInstallerReportPrivileges()) {
					CoreNode actionCategoryNode = actionDefNode.getExpectedChild("new");
					CoreNode actionInstanceDefNode = actionCategoryNode.getExpectedChild("add_new_report");
				   	List facetList = new ArrayList();

					Iterator facetIter = actionInstanceDefNode.getSortedChildren().iterator();
					while (facetIter.hasNext())
					{
						CoreNode facetNode = (CoreNode)facetIter.next();
						// Facets are filtered by showFacet against the action, so the new-report
						// entry may carry fewer facets than its definition.
						if( reportProcessor.showFacet(facetNode, action))
							facetList.add(facetNode);
					}
					// The new-report instance goes into the "default" category when it is visible, with "..."
					// appended to its display name and the action set's location as its path.
					ActionCategory actCat = (ActionCategory)categories.get("default");
					if (actCat != null) {
						actCat.addInstanceToList(actionInstanceDefNode.getReferenceName(),
										actionInstanceDefNode.getDisplayName() + "...",
										action.getParentActionSet().getLocationPath(),
										fileManager,
										facetList);
					}
				}
			}
		}

		/**
		 * Returns the builder's own map, not a copy.
		 */
		public Map getCategories() {
			return categories;
		}
	}

	/**
	 * Builds the report action categories from the built-in reports, the custom reports under the
	 * current location and the "new report" action, and adds them to the current Action.
	 *
	 * @param fileManager base file location for saving file generated
	 * @param actionDefNode root Action Set Definition node
	 * @param action Root Action node
	 */
	@Override
	public void createActionCategories(ActionSetFileManager fileManager, CoreNode actionDefNode, Action action) {
		try
		{
			CoreDataSession session = actionDefNode.getSession();
			CoreNode loc = null;
			// The location node is the one the file manager is bound to; every pass of the builder
			// reads it.
			loc = fileManager.getLocationCoreNode();

			ReportActionBuilder reportActionBuilder = new ReportActionBuilder(this, actionDefNode, action, session, loc, fileManager);
			reportActionBuilder.addCategoriesForBuiltinReports();
			reportActionBuilder.addCategoriesForCustomReports();
			reportActionBuilder.addCreateReportAction();
			// Called only after all three passes have filled the map; an exception in any pass
			// skips this, and no report categories are added.
			addCategories(reportActionBuilder.getCategories());
			try {
				CoreNode reports = loc.getChild(RefName.REPORTS); //get the reports node
				// The reports node is registered with null attributes and true, unlike the
				// per-report registration with attrs and false; a location without a reports node
				// skips this silently.
				action.getParentActionSet().register(reports, null, true);
			} catch (CoreNotFoundException cnfe) {
				//no reports node - no need to register
			}
		}
		catch (CoreNotFoundException e)
		{
			// A not-found failure from the passes is logged only when tracing is on, and the
			// method returns normally.
			if(trace.on)
				trace.error("Problem building report ActionSet. ",e);
		}
		catch (CoreExpressionException e) {
			trace.error("Could not create action categories for action def node " + actionDefNode.getFullPath(), e);
			// Expression failures are rethrown as CJRuntimeException, so callers must handle an
			// unchecked exception.
			throw new CJRuntimeException("Could not create action categories for action def node " + actionDefNode.getFullPath());
		}
	}

	private static final String PATH_TO_ACTIONCATEGORYLIST_DEF = "#reportCategories";
}
