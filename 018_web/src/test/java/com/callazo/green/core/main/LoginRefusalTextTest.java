package com.callazo.green.core.main;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.PasswordPolicyManager;
import com.callazo.green.core.database.CoreDatabaseServer;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A refused desktop login and a locked-out one lead to the error page, which shows the texts of
 * the StaticText bundle, not their keys.
 */
class LoginRefusalTextTest {
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        port = Http.freePort();
        LoginPathTest.startOnNewData(port);
        // the first-time setup, after which the login page is shown
        new Http(port).post("/_common/lvl5/startup_form.jsp", "setup", "1", "language", "en", "systemName", "Plant", "dateFormat", "2",
                "timeFormat", "0", "userId", "installer", "password", LoginPathTest.encoded("inst-pass1"));
    }

    @AfterAll
    static void stop() {
        CoreApp.stop();
    }

    /** The error page that the login form's answer leads to. */
    private static String refusal(String user, String password) throws Exception {
        Http http = new Http(port);
        http.get("/~index");
        HttpResponse<String> answer = http.post("/?language=en", "name", user, "pass", LoginPathTest.encoded(password), "touchscr", "false");
        String location = answer.headers().firstValue("Location").orElse("");
        assertTrue(location.contains("/_common/lvl5/failuremessage.jsp"), location + " " + answer.body());
        return http.get(location.substring(location.indexOf("/_common"))).body();
    }

    @Test
    void aRefusedLoginAndALockOutAreWorded() throws Exception {
        Operator.addOperator("rita", "Rita", "rita-pass1".toCharArray(), "*");
        String wrong = refusal("rita", "wrong");
        assertTrue(wrong.contains(">The login failed.<") && wrong.contains(">The operator name or the password is wrong.<"), wrong);
        CoreDatabaseServer.putNode(PasswordPolicyManager.POLICY_PATH + "/enabled", "true");
        CoreDatabaseServer.putNode(PasswordPolicyManager.POLICY_PATH + "/lockout_attempts", "1");
        try {
            refusal("rita", "wrong");
            String locked = refusal("rita", "rita-pass1");
            assertTrue(locked.contains(">This account has been locked after too many failed logins.<"), locked);
        } finally {
            CoreDatabaseServer.putNode(PasswordPolicyManager.POLICY_PATH + "/enabled", "false");
        }
    }
}
