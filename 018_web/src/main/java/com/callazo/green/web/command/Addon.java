package com.callazo.green.web.command;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.common.web.UrlBean;
import com.callazo.green.web.LocationRequest;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

/**
 * For operators holding functional privilege 5, opens an add-on dialog frame at the current
 * location with the webapps action set. Other operators get a localized popup saying the command
 * failed for lack of privileges. Both outcomes are queued as JavaScript items on the context's
 * list.
 */
public class Addon extends AbstractCommand {

    public int execute() throws Exception{
        ManualCommandContext context = (ManualCommandContext)commandContext;
        if(context.wbs.getOperator().hasFunctionalPrivilege(5)){
            UrlBean oldLocBean = context.wbs.getLocationObject().getUrl();
            // The new URL keeps only the path of the current location, with its other parts empty.
            // The record ids are copied below only when the old URL has them.
            UrlBean newLocBean = new UrlBean(oldLocBean.getGqlPath(),null,null, null,null,null,true);

            if(oldLocBean.hasDbids())
                newLocBean.setDbids(oldLocBean.getDbids());

            // Set actionSet onto the URL
            newLocBean.setActionSet("custom/defs/ui/filesets/webapps");
            context.list.addItem(
                    new JscriptSimple(
                            "window.parent.main.Dialogs.openFrame(\"Addon\", '"+LocationRequest.encodeLocationUri(newLocBean)+"', null, "+
                                    "{\"modal\":\"no\", \"width\":\"800\", \"height\":\"600\"}, null, null)"
                    )
            );
            return EXEC_OK;
        }
        // Message text comes from the "main" resource in the operator's locale and passes through
        // CJIO.js before it goes inside the quoted script string.
        PropertyResource langResource = new PropertyResource(context.wbs.getOperator().getUserLocale(),"main");
        context.list.addItem(
                new JscriptSimple("window.parent.main"
                + ".popup(\""+CJIO.js(langResource.lookup("Command_failed")+": \"addon\".  "+
                        langResource.lookup("Reason_for_failure")+": \"user does not have proper privileges\"")+"\")")
        );
        return EXEC_FAIL;
    }

}
