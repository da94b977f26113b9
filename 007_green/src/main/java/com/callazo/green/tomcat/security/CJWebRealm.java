/*
 * A Tomcat realm that checks logins against operator accounts and maps role names to location
 * privileges. findSecurityConstraints stores the client address per thread, and authenticate later
 * passes it to the validator. The root login name is instead checked against the password from
 * HSUtil. Each authenticate outcome is kept per thread as a key and localized text, which
 * CJFormAuthenticator reads to fill its error page. hasRole grants a role whose name maps to a
 * privilege number the operator holds at the "$geo" node; otherwise it grants only "login".
 */
package com.callazo.green.tomcat.security;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.hierserv.HSUtil;
import com.callazo.green.core.main.CoreProduct;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.connector.Request;
import org.apache.catalina.deploy.SecurityConstraint;
import org.apache.catalina.realm.RealmBase;

public class CJWebRealm extends RealmBase {
    /**
     * Holds a machine-readable key for the error page plus localized message text; both are empty
     * when there is no failure.
     */
    private static class LoginFailure {
        String key;
        String text;

        public LoginFailure(String key, String text) {
            this.key = key;
            this.text = text;
        }
    }

    /**
     * Kept per thread so concurrent requests never see each other's address; the value is null on
     * a thread where findSecurityConstraints has not run.
     */
    private ThreadLocal<String> loginAddresses = new ThreadLocal<String>();
    private ThreadLocal<LoginFailure> failureReasons = new ThreadLocal<LoginFailure>() {
        // Request threads other than the constructing one start with no failure.
        @Override
        protected LoginFailure initialValue() {
            return new LoginFailure("", "");
        }
    };

    public CJWebRealm() {
        // Gives the constructing thread an empty failure as well.
        clearFailure();
    }

    @Override
    protected String getName() {
        return "CJWebRealm";
    }

    @Override
    protected String getPassword(String username) {
        return null;
    }

    @Override
    protected Principal getPrincipal(String username) {
        return null;
    }

    @Override
    public Principal authenticate(String username, String credentials) {
        String addr = loginAddresses.get();
        // Null inputs return null without touching the failure state, so an earlier failure on
        // this thread stays visible.
        if(username == null || credentials == null)
            return null;

        try {
            CJPrincipal principal;
            // The root operator's login name is compared case-sensitively.
            if (username.equals(Operator.getRootOperator().getLoginName())) {
                principal = authenticateHSServerRequest(credentials);
            } else {
                principal = authenticateRequest(username, credentials, addr);
            }

            // A success clears the failure state, and a CJException replaces it with the mapped
            // key and text.
            clearFailure();
            return principal;
        }
        catch(CJException e) {
            setFailure(e.getErrorNumber());
            return null;
        }
    }

    private CJPrincipal authenticateRequest(String username, String credentials, String addr) throws CJException {
        return SingleSignOnSupport.getAuthenticator().validate(username, credentials.toCharArray(), addr);
    }

    private CJPrincipal authenticateHSServerRequest(String credentials) throws CJException {
        CoreDataSession session = null;
        try {
            // A fresh session is opened on each call and closed in finally, even when the password
            // does not match.
            session = CoreDataSession.open();
            String hsPassword = HSUtil.getPassword(session);

            // 1017: login failure
            if(!credentials.equals(hsPassword))
                throw new CJException(1017);

            return SingleSignOnSupport.getAuthenticator().getRoot();
        }
        catch(CoreDatabaseException dbex) {
            // 1015: database error
            throw new CJException(1015);
        }
        finally {
            if(session != null)
                session.close();
        }
    }

    @Override
    public SecurityConstraint[] findSecurityConstraints(Request request, Context context) {
        HttpServletRequest hreq = request.getRequest();
        String addr = hreq.getRemoteAddr();

        // Tomcat calls this before authentication on the same request thread, so authenticate can
        // read the address.
        loginAddresses.set(addr);

        return super.findSecurityConstraints(request, context);
    }

    @Override
    public boolean hasRole(Wrapper wrapper, Principal principal, String memberName) {
        if(principal instanceof CJPrincipal) {
            CJPrincipal prince = (CJPrincipal)principal;
            Operator op = (Operator)prince.getOperator();
            CoreDataSession session = null;
            try {
                session = CoreDataSession.open();
                int privNumber = PrivilegeSet.getNumberFromMemberName(memberName);
                // -1 means the member name has no privilege number; such a name falls through to
                // the "login" check.
                if(privNumber != -1) {
                    CoreNode geoRoot = session.getRoot().evalToNode("$geo");
                    // A mapped role is decided only by the operator's privilege at the "$geo"
                    // node.
                    return op.hasLocationPriv(geoRoot, privNumber);
                }
            } catch (CoreDatabaseException | CoreExpressionException e) {
                // On a database or expression error the failure is logged, and only "login" can
                // still be granted.
                CJProduct.logFault("Privilege lookup failed for role " + memberName, e);
            } finally {
                if(session != null)
                    session.close();
            }

            // For example, "LOGIN" returns true for any CJPrincipal whose role name did not map to
            // a privilege.
            return memberName.equalsIgnoreCase("login");
        }

        // Principals of any other type get no roles.
        return false;
    }

    public void setFailure(int errorCode) {
        String key = getFailureKeyFor(errorCode);
        PropertyResource errorResource = new PropertyResource(LanguageManager.getSystemLocale(), "MessageLanguageResource");

        // Unmapped codes share the database message. For example, code 1099 gives key
        // DATABASE_ERROR and the lookup "e1015_addon", while 1017 gives LOGIN_ERROR and
        // "e1017_addon".
        if("DATABASE_ERROR".equals(key))
            errorCode = 1015;

        // The product distribution name is passed as the message argument.
        String text = errorResource.lookup("e" + errorCode + "_addon", new String[]{CoreProduct.getDistName()});
        failureReasons.set(new LoginFailure(key, text));
    }

    public void clearFailure() {
        failureReasons.set(new LoginFailure("", ""));
    }

    public String getFailureReason() {
        return failureReasons.get().text;
    }

    public String getFailureKey() {
        return failureReasons.get().key;
    }

    /**
     * Only the listed codes have their own keys; every other code maps to DATABASE_ERROR.
     */
    private static String getFailureKeyFor(int errorCode) {
        switch(errorCode) {
            case 1017:
                return "LOGIN_ERROR";
            case 1018:
                return "PASSWORD_POLICY_CHANGED";
            case 1019:
                return "PASSWORD_TEMPORARY";
            case 1020:
                return "PASSWORD_EXPIRED";
            case 1021:
                return "PASSWORD_LOCKEDOUT";
            case 1023:
                return "PASSWORD_MATCHES_LOGIN";
            case 1027:
                return "DUPLICATE_LOGIN";

            default:
                return "DATABASE_ERROR";
        }
    }
}
