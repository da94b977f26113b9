/*
 * Resets the current equipment or driver node to its control program definition. The checks run in
 * order: the operator's functional privilege, then the node's category, then an optional automatic
 * download, phantom status and whether the equipment is busy with a download. Any failed check
 * tells the user why and returns 2. Only when all of them pass does it revert the node, commit the
 * session and report success with 0.
 */
package com.callazo.green.web.command;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.Feature;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.download.impl.NetworkStatus;
import com.callazo.green.core.tools.AutoDownloadTool;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

public class Revert extends AbstractCommand
{
    @Override
    public int execute() throws Exception
    {
        ManualCommandContext thisContext = (ManualCommandContext) commandContext;
        WebBrowserSession wbs = thisContext.wbs;
        // Only the exact argument "nodownload" skips the automatic download; any other text,
        // including added spaces, still lets it run.
        boolean suppressAutodownload = "nodownload".equals(thisContext.args);

        Operator oper = wbs.getOperator();
        if(!oper.hasFunctionalPrivilege(214)){
            wbs.notifyUserOfError(3001, "Operator " + oper.getDisplayName() + " does not have correct privilege to perform 'revert'.",
                                  new String[]{"revert"});
            return 2;
        }

        // A node must be in one of the two categories; this filter comes before the cast to
        // CoreEquipmentNode below.
        if (!thisContext.node.isInCategory(2105344) && !thisContext.node.isInCategory(3145728)){
            wbs.notifyUser(3006, "You must be on equipment or driver to revert to the control program defaults.");
            return 2;
        }
        
        if (Feature.AutoDownload.isSupported() && !suppressAutodownload){
            // The automatic download runs before the phantom and busy checks, so it happens even
            // when the revert is then refused.
            new AutoDownloadTool().autodownload(wbs);
        }

        CoreEquipmentNode eqNode = (CoreEquipmentNode)thisContext.node;

        // if the node is phantom, there is no macro template to revert to
        if(eqNode.isPhantom()){
            wbs.notifyUser(3006, "Phantom equipment doesn't have a definition to revert to");
            return 2;
        }

        // If the equipment is already downloading, abort and report to user.
        final boolean equipDownloading = new NetworkStatus().isEquipmentBusy(eqNode);
        // The busy message is appended to the popup text rather than sent as a notification, and
        // nothing is changed.
        if (equipDownloading) {
            PropertyResource langResource = new PropertyResource(wbs.getOperator().getUserLocale(), "StaticText");         
            String msg = langResource.lookup("System_Changes_in_Progress_try_later");
            thisContext.list.addItem(new JscriptSimple("top.appendPopupText('" + CJIO.js(msg) + "')"));
            return 2;
        }

        eqNode.revertToDefinition();

        // The commit follows the revert so that the change is saved before the user is told it
        // succeeded.
        thisContext.session.commit();
        wbs.notifyUser(3005, eqNode.getDisplayName() + " has been reset to control program defaults.");
        return 0;
    }
}
