package com.callazo.green.web.command;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.common.web.UrlBean;
import com.callazo.green.web.LocationRequest;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

/**
 * For operators with functional privilege 212, opens a debug popup frame at the current location
 * under the debug action set. Support-mode sessions get the "_support" variant. Other operators
 * get a localized popup reporting missing privileges, and EXEC_FAIL.
 */
public class Debug extends AbstractCommand {

	public int execute()throws Exception{

		ManualCommandContext context = (ManualCommandContext)commandContext;
		// Execution logic and success status returned.
        if(context.wbs.getOperator().hasFunctionalPrivilege(212)){
			UrlBean oldLocBean = context.wbs.getLocationObject().getUrl();
			UrlBean newLocBean;
			// Construct a UrlBean with reference to the context in the previous location.
			if(!"".equalsIgnoreCase(context.getArgs()))
				newLocBean = new UrlBean(oldLocBean.getGqlPath(),null, "b1", "default" ,"default" ,context.getArgs() ,true);
			else
				newLocBean = new UrlBean(oldLocBean.getGqlPath(),null,null, null,null,null,true);

        	if(oldLocBean.hasDbids())
        		newLocBean.setDbids(oldLocBean.getDbids());

			// Set actionSet onto the URL
			String actionSetPath = "custom/defs/ui/filesets/debug";
			// If this is a support-mode session use the alternate debug page
			if(context.wbs.getIsSupportEnabledFlag())
				actionSetPath+="_support";
			// In a support session the path set here is custom/defs/ui/filesets/debug_support.
			newLocBean.setActionSet(actionSetPath);

			context.list.addItem(
					new JscriptSimple(
							"window.parent.main.Dialogs.openFrame(\"debugPopup\", '"
							+LocationRequest.encodeLocationUri(newLocBean)
							+"', null, "+
							"{\"modal\":\"no\", \"width\":\"800\", \"height\":\"600\"}, null, null)"
					)
			);
			return EXEC_OK;
		}
		PropertyResource langResource = new PropertyResource(context.wbs.getOperator().getUserLocale(),"main");
		context.list.addItem(
			new JscriptSimple("window.parent.main"
			+ ".popup(\""+CJIO.js(langResource.lookup("Command_failed")+": \"debug\".  "+
    		langResource.lookup("Reason_for_failure")+": \"user does not have proper privileges\"")+"\")")
		);
        return EXEC_FAIL;
    }
}
