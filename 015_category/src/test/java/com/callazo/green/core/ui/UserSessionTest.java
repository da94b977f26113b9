package com.callazo.green.core.ui;

import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.core.data.Operator;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A web request reaches a user session only through the login (HTTP session) it belongs to. */
class UserSessionTest {
    /** A session of a browser login, as the web UI's sessions are. */
    static class BrowserSession extends UserSession {
        private final String httpSessionId;

        BrowserSession(String httpSessionId) {
            super(Operator.getRootOperator(), "lvl5");
            this.httpSessionId = httpSessionId;
        }

        @Override
        public String getVerificationKey() {
            return httpSessionId;
        }
    }

    @Test
    void sessionIsFoundOnlyByItsOwnLoginAndNotAfterLogout() throws Exception {
        UserSession session = new BrowserSession("ABC123");
        assertSame(session, UserSession.getVerifiedSession(session.getId(), "abc123"));
        assertThrows(CJInvalidSessionException.class, () -> UserSession.getVerifiedSession(session.getId(), "OTHER"));
        assertSame(session, UserSession.findSessionUnchecked(String.valueOf(session.getId())));

        session.close();
        assertFalse(session.isActive());
        assertTrue(session.isExpired());
        assertThrows(CJInvalidSessionException.class, () -> UserSession.findSession(session.getId()));
        assertNull(UserSession.findSessionUnchecked(String.valueOf(session.getId())));
    }
}
