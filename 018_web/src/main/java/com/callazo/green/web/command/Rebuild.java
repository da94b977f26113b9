/*
 * Rebuilds display resources for the current node. Property bundles are cleared and the
 * "resources" directory is converted again. Then, for node types 207, 253 and 302, the node's JSP
 * is rebuilt from XML as an equipment node, a page reload script is queued and the session is
 * committed. Other types have their displays refreshed through `ActionSetFileManager`. In both
 * cases the browser session's action-set cache is marked changed, and a `CJException` is shown as
 * an HTML popup with result 2.
 */
package com.callazo.green.web.command;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.core.utility.ConvertResources;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

public class Rebuild extends AbstractCommand {
    @Override
    public int execute() throws Exception {
        ManualCommandContext thisContext = (ManualCommandContext) commandContext;
        if (thisContext.node != null) {
            // These steps run before the try, so an exception from them propagates out of execute
            // instead of producing the HTML error popup.
            PropertyResource.clearAllBundles();
            ConvertResources.convertResourcesInDirectory("resources", true);

            try {
                short nodeType = thisContext.node.getNodeType();

                switch (nodeType) {
                    case 207:
                        // fall through
                     case 253:
                         // fall through
                     case 302:
                         ((CoreEquipmentNode) thisContext.node).rebuildJspFromXml();
                         thisContext.list.addItem(new JscriptSimple("top.reloadActionPage()"));
                         thisContext.session.commit();
                        break;
                    default:
                      ActionSetFileManager.refreshDisplaysForNode(thisContext.node);
                }

                // Reached by both branches, so the cache is marked changed for every node type
                // that rebuilt without an exception.
                thisContext.wbs.getActionSetCache().markChanged();
                return 0;
            } catch (CJException e) {
                // The message passes through `CJIO.html` and then `CJIO.js` because it sits inside
                // HTML that is itself inside a single-quoted script string.
                thisContext.list.addItem(new JscriptSimple("top.popupHTML('<HTML><BODY STYLE=\"background: #000060; color:white; text-align:left; font-size:22px;\"><BR><BR>Error rebuilding graphics files. " + CJIO.js(CJIO.html(e.getMessage())) + "</BODY></HTML>')"));
                return 2;
            }
        }
        return 2;
    }
}
