package com.callazo.green.web.command;

import com.callazo.green.common.CJIO;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.Location;
import com.callazo.green.web.actionset.Action;
import com.callazo.green.web.actionset.ActionCategory;
import com.callazo.green.web.actionset.ActionInstance;
import com.callazo.green.web.actionset.ActionSet;
import com.callazo.green.web.actionset.Facet;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Dispatches the autopilot command on its trimmed argument, ignoring case. No argument or "help"
 * shows usage, "location" reports the current location, and "all_unique" walks the tree below it.
 * Anything else shows an error with usage and returns EXEC_FAIL. Each location is written as a
 * navigate element carrying path, action, category, instance and tab names. The result is queued
 * as script that clears and fills the window clipboard and shows a titled popup.
 */
public class Autopilot extends AbstractCommand{
		
	public int execute() throws Exception{
		ManualCommandContext thisContext = (ManualCommandContext)commandContext;
		// The empty check uses the untrimmed args, so args made only of spaces fall through to
		// showInvalidParam.
		if((thisContext.args==null)||("".equals(thisContext.args))){
			showHelp(thisContext);
		}else if(thisContext.args.trim().equalsIgnoreCase("location")){
			buildLocation(thisContext);
		}else if(thisContext.args.trim().equalsIgnoreCase("help")){
			showHelp(thisContext);
		}else if(thisContext.args.trim().equalsIgnoreCase("all_unique")){
			buildAllLocationsBelow(thisContext);
		}else{
			showInvalidParam(thisContext);
			return EXEC_FAIL;
		}
		return EXEC_OK;
	}

	private void buildLocation(ManualCommandContext thisContext) throws Exception{
		Location currentLocation = thisContext.wbs.getLocationObject();
		CoreNode treeLoc = currentLocation.getTreeLocationNode(thisContext.session);
		String currPath = treeLoc.getPath();
		StringBuffer infoString = createLocationEntry(currPath, currentLocation.getCurrentFacet());
	
		writeLocationContent(thisContext, infoString.toString());
	}

	private void buildAllLocationsBelow(ManualCommandContext thisContext) {
		Set visited = new HashSet();
		StringBuilder locationUrls = new StringBuilder();
		
		// One visited set is shared across the whole recursion, so a page already listed at one
		// node is skipped at every node visited after it.
		buildLocationsRecursively(thisContext.wbs.getCurrentTreeLocation(), locationUrls, visited);
		
		writeLocationContent(thisContext, locationUrls.toString());
	}

	private void buildLocationsRecursively(CoreNode location, StringBuilder locationUrls, Set visited)
	{
		createUniqueLocationEntries(location, locationUrls, visited);
			
		// Descends only into children in category 16 and skips those also in category 8192.
		List<CoreNode> children = location.getChildrenByCategory(16);
		for (CoreNode child : children)
		{
			if (!child.isInCategory(8192))
				buildLocationsRecursively(child, locationUrls, visited);
		}
	}
	
	private void createUniqueLocationEntries(CoreNode location, StringBuilder locationUrls, Set visited)
	{
		List<Facet> allPages = getAllPages(location);
		for (Facet facet : allPages){
			// Set.add returns false for a path already seen, so only the first node reaching a
			// base document path writes an entry. For example, two nodes sharing one page give a
			// single line, under the node visited first.
			if (visited.add(facet.getBaseDocumentPath()))
				locationUrls.append(createLocationEntry(location.getPath(), facet));
		}
	}

	/**
	 * Gets a list of all of the pages (facets) for a Node
	 */
	private List<Facet> getAllPages(CoreNode location)
	{		
		// Pages are gathered by walking from the action set to its actions, then categories,
		// instances and facets, each evaluated against this node.
		ActionSet actionSet = new ActionSet(location, "action-set");
		List<Action> actions = actionSet.getActions(location);
		List<Facet> facets = new ArrayList<Facet>();
		
		for (Action action : actions)
		{
			List<ActionCategory> actionCategories = action.getActionCategories(location);
			for (ActionCategory category : actionCategories)
			{
				List<ActionInstance> instances = category.getActionInstances(location);
				for (ActionInstance instance : instances)
				{
					facets.addAll(instance.getFacets(location));
				}
			}
		}
		return facets;
	}
	
	private void writeLocationContent(
			ManualCommandContext thisContext, String infoString) {
		String title = "Autopilot location (copied to clipboard)";
		StringBuilder allInfoString = new StringBuilder();
		allInfoString.append("\n\r").append(title);
		allInfoString.append("\n\r").append("---------------------------------------------\n\r\n\r");
		allInfoString.append(infoString);

		thisContext.list.addItem(
			new JscriptSimple("window"
				+ ".clipboardData.clearData(\"Text\")")
		);
		
		// The clipboard gets only the navigate lines. The popup gets the title, a dashed rule, the
		// lines and one more line break.
		thisContext.list.addItem(
			new JscriptSimple("window"
				+ ".clipboardData.setData(\"Text\", \""+CJIO.js(infoString.toString())+"\")")
		);
		
		thisContext.list.addItem(
			new JscriptSimple("top.popup(\""+CJIO.js(allInfoString.toString()+"\n\r")+"\")")
		);
	}

	private StringBuffer createLocationEntry(String currPath, Facet facet) {
		// Names are read upward through the facet's parents: instance, then its category, then the
		// category's action.
		String action = facet.getParentActionInstance().getParentActionCategory().getParentAction().getName();
		String category = facet.getParentActionInstance().getParentActionCategory().getName();
		String instance = facet.getParentActionInstance().getName();
		String tab = facet.getName(); 
		
		StringBuffer infoString = new StringBuffer();
		// For example, this builds <navigate path="/a/b" action="A" category="C" instance="I"
		// tab="T"/> followed by a newline.
		infoString.append("<navigate path=\"").append(currPath).append("\" action=\"");
		infoString.append(action).append("\" category=\"").append(category).append("\" instance=\"");
		infoString.append(instance).append("\" tab=\"").append(tab).append("\"/>\n");
		return infoString;
	}

	private StringBuffer getHelpMsg(){
		final String cmd = "autopilot";
		StringBuffer usageMsg = new StringBuffer();
		usageMsg.append("\n\r").append(cmd+" command usage\n\r");
		usageMsg.append("--------------------------------------------------\n\r");
		usageMsg.append("\""+cmd+" location\" - displays current location as xml string for use in autopilot configuration file.");
		return usageMsg;
	}


	private void showInvalidParam(ManualCommandContext thisContext) throws Exception {
		StringBuffer msgBuf = new StringBuffer();
		// The error echoes the raw args, not the trimmed value that was tested.
		msgBuf.append("ERROR: invalid parameter '"+thisContext.args + "' for autopilot command.\n\r\n\r");
		msgBuf.append(getHelpMsg());

		thisContext.list.addItem(
			new JscriptSimple("top.popup(\""+ CJIO.js(msgBuf.toString()) + "\")")
		);
	}

	private void showHelp(ManualCommandContext thisContext) throws Exception {
		thisContext.list.addItem(
			new JscriptSimple("top.popup(\""+ CJIO.js(getHelpMsg().toString()) + "\")")
		);
	}

}
