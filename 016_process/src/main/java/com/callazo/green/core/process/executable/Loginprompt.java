package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.PasswordPolicyException;
import com.callazo.green.core.process.CoreBufferedReader;
import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreLineDiscipline;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;
import com.callazo.green.core.process.CoreTtyUserSession;
import com.callazo.green.core.ui.UserSession;

/**
 * Logs an operator in at a terminal (telnet) and runs a shell for the operator. The login name and
 * password are checked against the core's operators; a wrong password counts toward the lockout
 * of the password policy and is written to the audit log. After three failed tries the
 * connection ends.
 */
public class Loginprompt extends CoreCommandBase {
    public static final CoreProcInfo info = new CoreProcInfo();

    static {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_HIDDEN;
        info.description = "Asks for a login name and password, then starts a shell for the operator.";
        info.usage = "loginprompt";
    }

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    /** How many failed logins end the connection. */
    static final int MAX_TRIES = 3;

    @Override
    public int commandMain() {
        String address = ctty != null ? ctty.getRemoteAddress() : "console";
        for (int tries = 0; tries < MAX_TRIES; ) {
            stdout.print("login: ");
            stdout.flush();
            String loginName = stdin.readLine();
            if (loginName.equals(CoreBufferedReader.EOF))
                return 1;
            loginName = loginName.trim();
            if (loginName.isEmpty())
                continue;
            tries++;
            String password = readPassword();
            if (password.equals(CoreBufferedReader.EOF))
                return 1;
            Operator operator = login(loginName, password, address);
            if (operator == null)
                continue;
            return runShell(operator, address);
        }
        stdout.println("Too many failed logins.");
        return 1;
    }

    /** Reads the password without echoing it. */
    private String readPassword() {
        stdout.print("Password: ");
        stdout.flush();
        CoreLineDiscipline discipline = stdin.getLineDiscipline();
        boolean echo = discipline != null && discipline.setEcho(false);
        try {
            return stdin.readLine();
        } finally {
            if (discipline != null) {
                discipline.setEcho(echo);
                stdout.println();
            }
        }
    }

    /** The operator when the login is good; null (after telling why) when not. */
    private Operator login(String loginName, String password, String address) {
        try {
            Operator.assertNotLockedOut(loginName);
            Operator operator;
            try {
                operator = Operator.getOperator(loginName);
            } catch (CoreNotFoundException e) {
                // refused, and written to the audit log, the same way as a wrong password
                return Operator.getOperator(loginName, password, true, address);
            }
            operator.validatePassword(password.toCharArray(), address);
            return operator;
        } catch (PasswordPolicyException.LockedOut e) {
            stdout.println("Login locked: too many failed logins. Try again later.");
        } catch (CJException e) {
            stdout.println(e.getErrorNumber() == 1017 ? "Login incorrect." : "Login not possible: " + e.getMessage());
        }
        return null;
    }

    private int runShell(Operator operator, String address) {
        UserSession session = new CoreTtyUserSession(operator, stdout);
        try {
            AuditLog.logComment(operator, null, "Operator \"" + operator.getLoginName() + "\" logged in by telnet from addr=" + address, "");
            CoreProcess shell = exec("gsh", new String[] {"gsh"}, null, EXEC_NO_START);
            shell.setUser(session);
            shell.start();
            return shell.waitFor();
        } catch (CJException e) {
            stderr.println("loginprompt: cannot start a shell: " + e.getMessage());
            return 2;
        } catch (InterruptedException e) {
            return 2;
        } finally {
            session.close();
        }
    }
}
