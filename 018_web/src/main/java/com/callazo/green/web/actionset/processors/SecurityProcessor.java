package com.callazo.green.web.actionset.processors;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.web.actionset.Action;

/**
 * Builds up the security actionset. Only built when security domains are enabled; in the domain tree
 * it is built for domain nodes and for nodes without a domain ancestor, but not for nodes below a domain.
 */
public class SecurityProcessor extends StaticProcessor {
    boolean isDisabled = true;

    @Override
    public void createActionCategories(ActionSetFileManager fileManager, CoreNode actionDefNode, Action action) {
        if (!Operator.securityDomainsEnabled()) {
            return;
        }
        CoreNode loc = fileManager.getLocationCoreNode();

        // Outside tree 2 the static action set is always built.
        if (loc.isInTree(2)) {
            try {
                if (loc.isInCategory(1048576)) { //is in Domain context
                    super.createActionCategories(fileManager, actionDefNode, action);
                } else {
                    // This is called only for its exception. If a domain ancestor exists, the call
                    // returns normally and nothing is built.
                    loc.findAncestorOfCategory(1048576);
                }
            } catch (CoreNotFoundException cnfe) { // no Domain ancestor
                super.createActionCategories(fileManager, actionDefNode, action);
            }
        } else {
            super.createActionCategories(fileManager, actionDefNode, action);
        }
    }
}
