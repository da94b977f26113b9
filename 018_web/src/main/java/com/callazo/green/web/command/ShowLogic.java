/*
 * Turns the session's show-logic flag on or off from the command argument. Without a developer
 * build or enabled support it returns 2 and changes nothing.
 */
package com.callazo.green.web.command;

import com.callazo.green.common.CJProduct;

public class ShowLogic extends AbstractCommand {
    @Override
    public int execute() throws Exception {
        ManualCommandContext thisContext = (ManualCommandContext) commandContext;
        if ( !CJProduct.isDeveloper() && !thisContext.wbs.getIsSupportEnabledFlag() ) {
        	return 2;
        }
        // An argument other than off, on, empty or null matches neither branch, so the flag keeps
        // its value and 0 is still returned.
        if ( "off".equalsIgnoreCase(thisContext.getArgs()) ) {
        	thisContext.wbs.setShowLogic( false );
        } else if ( "on".equalsIgnoreCase(thisContext.getArgs()) || ""
					.equalsIgnoreCase(thisContext.getArgs())
				|| (thisContext.getArgs() == null)) {
        	thisContext.wbs.setShowLogic( true );
        }

        return 0;
    }

}
