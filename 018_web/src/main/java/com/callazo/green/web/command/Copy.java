package com.callazo.green.web.command;

import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

/**
 * Queues script that opens the global copy dialog for the current wbs id when the context has a
 * node. With no node, it returns EXEC_FAIL and queues nothing.
 */
public class Copy extends AbstractCommand {

	public int execute()throws Exception{

		ManualCommandContext thisContext = (ManualCommandContext)commandContext;
		// Execution logic and success status returned.

		if(thisContext.node!=null){
			try{
				// These two lookups serve only as checks, and their results are discarded. If one
				// throws CoreNotFoundException, the same dialog still opens but EXEC_FAIL is
				// returned. Any other throwable notifies the user with code 3000 and the error
				// text instead.
				thisContext.node.findAncestorOfCategory(8388608);
				thisContext.node.findMyEquipment();
				String msg = "parent.Dialogs.open(\"globalCopy\", \"/_common/lvl5/global/globalcopy.jsp\",";
				msg = msg+"{\"wbs\":"+thisContext.wbs.getId()+"}";
				msg = msg+",{\"width\":\"820\", \"height\":\"720\", \"center\":\"yes\", \"help\":\"no\", \"resizable\":\"yes\", \"status\":\"no\", \"modal\":\"true\"}, null, null)";
				thisContext.list.addItem(
						new JscriptSimple(msg)
				);
				return EXEC_OK;
			}
			catch(CoreNotFoundException cnfe){
				String msg = "parent.Dialogs.open(\"globalCopy\", \"/_common/lvl5/global/globalcopy.jsp\",";
				msg = msg+"{\"wbs\":"+thisContext.wbs.getId()+"}";
				msg = msg+",{\"width\":\"820\", \"height\":\"720\", \"center\":\"yes\", \"help\":\"no\", \"resizable\":\"yes\", \"status\":\"no\", \"modal\":\"true\"}, null, null)";
				thisContext.list.addItem(
						new JscriptSimple(msg)
				);
				return EXEC_FAIL;
			}
			catch(Throwable t){
				thisContext.wbs.notifyUser(3000, "Global Copy failed. "+t.toString());
				return EXEC_FAIL;
			}
		}
		return EXEC_FAIL;
	}
}
