package com.callazo.green.web.command;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Feature;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeLockedException;
import com.callazo.green.core.data.CoreTreeNode;
import com.callazo.green.core.data.EquipmentValidationException;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.download.impl.NetworkStatus;
import com.callazo.green.core.tools.AutoDownloadTool;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.core.utility.ConvertResources;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/*
 *  An action set command for the command line that allows a user to reload the control program at an equipment. In
 *  addtion to equipment, drivers and directories may be at the current location, and Reload will recurse below those
 *  locations to find equipment definitions to reload.
 *
 *  The reload itself runs on a separate thread; the auto download, if any, follows the reload.
 */

public class Reload extends AbstractCommand {

    private static final CJTrace trace = new CJTrace(Reload.class);

    @Override
    public int execute() throws Exception {
    	
        ManualCommandContext thisContext = (ManualCommandContext) commandContext;
    	final WebBrowserSession wbs = thisContext.wbs;
        // Only an argument of exactly "nodownload" suppresses the auto download. Because the whole
        // argument string is compared, it cannot be combined with "-recurse".
        final boolean suppressAutodownload = "nodownload".equals(thisContext.args);

        Operator oper = wbs.getOperator();
        // The privilege check comes first, so an operator without privilege 214 is refused before
        // any session check.
        if(!oper.hasFunctionalPrivilege(214)){
            wbs.notifyUserOfError(3001, "Operator "+oper.getDisplayName()+" does not have correct privilege to perform 'reload'." , new String[] {"reload"});
            return 2;
        }

        // Reload is not allowed while an interactive SiteBuilder session is open.
        if (findInteractiveJediSession()){
            wbs.notifyUserOfError(3035, "Reload control program is not allowed while concurrent SiteBuilder is open.",
                    new String[]{"SiteBuilder"});
            return 2;
        }

        final List<CoreEquipmentNode> defsToReload;

        // Questionable: Should '-recurse' work at an equipment or driver.  if so, do we reload all the children, or
        // just the one at the equipment?  Or should a 'reload-children' command be provided?
        //
        // Do we want '-recurse' to work even if we're at an equipment/driver?  Or would a separate option work best? ('-recurse-children' maybe?)
        boolean curNodeIsEquOrDrv = thisContext.node.isInCategory(8192) || thisContext.node.isInCategory(1048576) ||
                thisContext.node.isInCategory(4096);
        // "-recurse" takes effect only away from equipment and drivers. At those nodes it falls
        // through to the single reload below.
        if ("-recurse".equalsIgnoreCase(thisContext.args) && !curNodeIsEquOrDrv) {
            addToPopup(thisContext, "Reloading control programs below " + thisContext.node.getDisplayName() + ": ");
            // From the root of the geographic tree, every definition is taken directly instead of
            // walking the tree.
            if(thisContext.node.getNodeType() == 5 && ((CoreTreeNode)(Object)thisContext.node).isGeoTreeRoot()) {
                // Probably could optimize this below (for tree walker as well)
                defsToReload = CoreEquipmentNode.getAllEquipmentAndDeviceDefinitions(thisContext.node.getSession());
            } else {
                // A set, so a definition shared by several instances is reloaded only once.
                Set<CoreEquipmentNode> defs = new HashSet<CoreEquipmentNode>();
                TreeWalker walker = new TreeWalker(true) {
                    protected void process(CoreNode node) throws Exception {
                        // Nodes in category 2105344 contribute their definition and are not
                        // descended into. Other nodes walk their category 6 children.
                        if(node.isInCategory(2105344)) {
                            defs.add((CoreEquipmentNode) node.getCoreNodeAttribute(CoreNode.DEFINITION));
                        } else {
                            walkChildrenList(node.getChildrenByCategory(6, true));
                        }
                    }
                };
                walker.start(thisContext.node);
                defsToReload = new ArrayList<CoreEquipmentNode>(defs);
            }

            // Nothing is found, so no thread is started and the command still succeeds.
            if(defsToReload.isEmpty()) {
                addToPopup(thisContext, "No control programs found, nothing to do");
                return 0;
            }

            // Set order is arbitrary. Sorting by reference name fixes the order both of the
            // listing and of the reloads.
            Collections.sort(defsToReload, new Comparator<CoreNode>() {
                @Override
                public int compare(CoreNode cn1, CoreNode cn2) {
                    return cn1.getReferenceName().compareTo(cn2.getReferenceName());
                }
            });

            for (CoreEquipmentNode eqDef : defsToReload) {
                addToPopup(thisContext, "Preparing to reload " + eqDef.getReferenceName());
            }
            addToPopup(thisContext, "A seperate message will be provided when these control programs have finished reloading.");
        } else {
            CoreNode equipNode = thisContext.node;
            if(!curNodeIsEquOrDrv) {
                wbs.notifyUser(3006, "You must be at an equipment or driver to reload the control program");
                return 2;
            }
            // At a node in category 4096, the definition of its driver is reloaded.
            if(thisContext.node.isInCategory(4096)) {
                equipNode = thisContext.node.findMyDriver();
            }
            defsToReload = Collections.singletonList((CoreEquipmentNode) equipNode.getCoreNodeAttribute(CoreNode.DEFINITION));
        }

        // Run the reload in the background.
        new Thread(new Runnable() {
            @Override
            public void run() {
                long startTime = 0;
                if (trace.detail) {
                    trace.info("Equipment reload is being timed.");
                    startTime = System.currentTimeMillis();
                }

                // execute has already returned 0 by the time this runs. The outcome reaches the
                // user only through the notifications sent by performReload.
                performReload(defsToReload, wbs, suppressAutodownload);

                if (trace.detail) {
                    long endTime = System.currentTimeMillis();
                    long elapsedTimeMillis = endTime - startTime;
                    // For example, 90000 ms gives 1.5 minutes and 90.0 seconds.
                    float minutes = elapsedTimeMillis / (60f * 1000);
                    float seconds = elapsedTimeMillis / (1000f);
                    DecimalFormat df = new DecimalFormat("0.##");
                    trace.info("Equipment reload took: Time in minutes: " + df.format(minutes) + "  Time in seconds: " + seconds);
                }
            }
        }).start();

        return 0;
    }

    /**
     * Works in its own session, so each definition is mapped into it before use. Everything is
     * committed once, after the loop.
     */
    private void performReload(List<CoreEquipmentNode> defsToReload, WebBrowserSession wbs, boolean suppressAutodownload) {
        CoreDataSession session = null;
        try {
            session = CoreDataSession.open(1);

            // Clear the cached bundles, then convert the resources again.
            PropertyResource.clearAllBundles();
            ConvertResources.convertResourcesInDirectory("resources", true);
            
            for (CoreEquipmentNode eqDef : defsToReload) {
                try {
                    CoreEquipmentNode workEqDef = (CoreEquipmentNode) session.getCorrespondingCoreNode(eqDef);

                    // Prohibit changes while any instance of the definition is busy.
                    java.util.List instances = CoreEquipmentNode.getEquipmentInstances(workEqDef);
                    // A busy instance stops the whole run before the commit. Definitions reloaded
                    // earlier in the loop are not committed, and neither the completion message
                    // nor the auto download follows.
                    if(new com.callazo.green.core.download.impl.NetworkStatus().isAnyBusy(instances)) {
                        String msg = new PropertyResource(wbs.getOperator().getUserLocale(), "StaticText").lookup("System_Changes_in_Progress_try_later");
                        wbs.notifyUserOfError(3048, msg);
                        return;
                    }
                    // A validation failure is reported and the loop moves on. The other
                    // definitions are still committed.
                    workEqDef.reloadDefinition(null);
                } catch (EquipmentValidationException e) {
                    // Report the validation error for this definition.
                    wbs.notifyUserOfError(1008, "Error validating " + eqDef.getReferenceName() + ". " + e.getMessage());
                }
            }
            session.commit();
            wbs.notifyUser(3005, "Finished reloading control program" + (defsToReload.size() == 1 ? "" : "s") + ".");

            // The auto download runs only after a successful commit.
            if (Feature.AutoDownload.isSupported() && !suppressAutodownload) {
                new AutoDownloadTool().autodownload(wbs);
            }

        } catch (CoreNodeLockedException e) {
        	// Locked-node and database failures report code 1004; any other CJException reports
        	// code 3000.
        	wbs.notifyUserOfError(1004, "Error reloading control program. " + e.getMessage());
        } catch (CoreDatabaseException e) {
        	wbs.notifyUserOfError(1004, "Error reloading control program. " + e.getMessage());
        } catch (CJException e) {
        	wbs.notifyUserOfError(3000, "Error reloading control program. " + e.getMessage());
        }  finally {
            if(session != null) session.close();
        }
    }

    // Returns true if there is an interactive SiteBuilder session.
    private static boolean findInteractiveJediSession(){
        java.util.List jediSessionList = UserSession.getUserSessionsByUIType("jedi");
        for(Object o : jediSessionList) {
            UserSession jediSession = (UserSession) o;
            //the whole intent of the 'interactive' marker is to determine whether the user is actually working
            if (jediSession.isInteractive()) {
                return true;
            }
        }
        return false;
    }
    private static void addToPopup(ManualCommandContext thisContext, String msg) {
        // The message goes through CJIO.js before it is placed inside the single-quoted script
        // literal.
        thisContext.list.addItem(new JscriptSimple("top.appendPopupText('" + CJIO.js(msg) + "')"));
    }
}
