/*
 * Opens the microblock logic popup for the primitive whose id is in the primid parameter. The id
 * is resolved through the session's associator to a node, and then to that node's microblock. The
 * microblock's location URI is sent to the browser in a modal dialog script. If the association,
 * node or microblock is missing, an alert with a localized message is queued instead.
 */
package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.web.LocationRequest;
import com.callazo.green.web.coreaccess.PrimitiveAssociation;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

public class LaunchLogicPopup
extends AbstractCommand
{
  public void execute()
  {
    // The localized alert text is looked up first because three separate paths use it.
    PropertyResource res = new PropertyResource(webBrowserSession.getOperator().getUserLocale(), "main");
    String msgString = res.lookup("The_selected_value_cannot_launch_microblock_details");

    String primid = request.getParameter("primid");
    PrimitiveAssociator as = webBrowserSession.getAssociator();
    PrimitiveAssociation assoc = (PrimitiveAssociation)as.getAssociationById(primid);
    if (assoc != null)
    {
      CoreNode node = assoc.getNode();
      CoreNode microblock;
      if (node != null)
      {
        try
        {
          microblock = node.findMyMicroblock();
          // no logic popup for these microblock node types
          if ((microblock.getNodeType() == 228) || (microblock.getNodeType() == 304))
          {
            // These types end the command with no dialog and no alert, so the browser receives no
            // script.
            return;
          }
          String url = LocationRequest.encodeLocationUri(microblock, "logic-popup-set", null, null, null, null);

          // The dialog's width and height are read from the page's popupsizes table when the
          // script runs in the browser, not on the server.
          jScriptMessageList.addItem(new JscriptSimple(prefix_window +
                  "Dialogs.openFrame(\"logicPopup\", '" + url + "', " +
                  "{\"savesize\":\"logic\"}, " +
                  "{\"modal\":\"true\", \"width\":window.parent.main.popupsizes['logicW'], " +
                  "\"height\":window.parent.main.popupsizes['logicH']}, null, null);"));
        }
        catch (CoreNotFoundException e)
        {
          // A node with no microblock gets the same alert as a missing association or node.
          jScriptMessageList.addItem(new JscriptSimple(prefix_window + "alert('" + msgString + "');"));
        }
      }
      else
      {
        jScriptMessageList.addItem(new JscriptSimple(prefix_window + "alert('" + msgString + "');"));
      }
    }
    else
    {
      jScriptMessageList.addItem(new JscriptSimple(prefix_window + "alert('" + msgString + "');"));
    }
  }
}
