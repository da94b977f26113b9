package com.callazo.green.web.coreaccess.security;

import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.PlatformUserSession;
import com.callazo.green.web.cjx.AbstractDatasourcePrePostHandler;
import com.callazo.green.web.cjx.AbstractDatasourcePrePostHandlerException;
import com.callazo.green.web.cjx.transaction.XmlChangeSet;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;

/**
 * After a page changed the security of nodes (their security domains, or whether they ignore the
 * security above them), each session maps again which nodes its operator may reach; this happens
 * only while security domains are on (see PlatformUserSession.loadAccessibilityMapper).
 */
public class SecurityDomainHandler extends AbstractDatasourcePrePostHandler {

    public SecurityDomainHandler(PrimitiveAssociator associator) {
        super(associator);
    }

    @Override
    public void handlePostChanges(XmlChangeSet changes) throws AbstractDatasourcePrePostHandlerException {
        for (UserSession session : UserSession.getAllUserSessions()) {
            if (session instanceof PlatformUserSession)
                ((PlatformUserSession) session).loadAccessibilityMapper();
        }
    }
}
