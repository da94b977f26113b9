package com.callazo.green.web.auth;

import com.callazo.green.addonsupport.web.auth.Authentication;
import com.callazo.green.addonsupport.web.auth.BasicCoreOperatorProvider;
import com.callazo.green.addonsupport.web.auth.ExcessiveAttemptsException;
import com.callazo.green.addonsupport.web.auth.ValidationException;
import com.callazo.green.addonsupport.web.auth.WebOperator;
import com.callazo.green.addonsupport.web.auth.WebOperatorProvider;
import com.callazo.green.common.AOpenHelper;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.policy.PolicyUtils;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.PasswordPolicyException;
import com.callazo.green.core.hierserv.ServerTokenManager;
import com.callazo.green.core.main.CoreOTP;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.modulesupport.context.ApplicationContextFactory;
import com.callazo.green.security.SecureString;
import com.callazo.green.web.UIDetective;
import com.callazo.green.web.servlets.AbstractServletBase;
import com.callazo.green.web.servlets.lvl5.Lvl5LoginPageCreator;
import com.callazo.green.web.servlets.lvl5.ServletBase;
import com.callazo.green.web.util.RefreshHelper;
import com.callazo.green.web.util.SimpleConverter;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Iterator;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This implementation of <@link com.callazo.green.addonsupport.web.auth.WebOperatorProvider> provides
 * support for authenticating users in typical UI web applications.
 *
 * This class is intended for use with JSP pages, servlets, filters, etc which are accessible to browser clients if the user is sufficiently authenticated.
 */
public class WebUIOperatorProvider extends BasicCoreOperatorProvider implements WebOperatorProvider {

    private final static CJTrace trace = new CJTrace(WebUIOperatorProvider.class);
    public static final String ERROR_CODE = "error_code";
    private static final String PARAM_FAIL_OVER_PW = "fail-over";
    private static final String PARAM_FAIL_OVER_USER = "fail-over-user";
    private static final String PARAM_FAIL_OVER_KEY = "fail-over-key";
    private static final String PARAM_AUTH_TOK = "auth-tok";

    @Override
    @Nullable
    public WebOperator login(@NotNull HttpServletRequest req,
                             @NotNull HttpServletResponse resp)
            throws ValidationException, IOException, ServletException {

        String user;
        String pass;
        String mode;

        try {
            user = AbstractServletBase.getInternationalParameter(req, "name");
            pass = AbstractServletBase.getInternationalParameter(req, "pass");
            mode = AbstractServletBase.getInternationalParameter(req, "mode");
        }
        catch (Exception e) {
            CJProduct.logFault("Internationalization conversion failed", e);
            redirectToErrorPage(req, resp, "Internationalization_Conversion_failed");
            return null;
        }

        if ("resetpw".equals(mode)) {
            if (!clearPassword(user, req, resp)) {
                redirectToErrorPage(req, resp, "Failed_to_reset_password");
                return null;
            }
        }

        SecureString password = null;
        try {

            password = pass == null ? null : new SecureString(SimpleConverter.revertToChars(pass));
            WebOperator webOperator = getWebOperator(req, resp, user, password);
            if (webOperator == null) {
                new Lvl5LoginPageCreator().createLoginPage(req, resp);
            }
            return webOperator;
        }
        finally {
            if (password != null) password.dispose();
        }
    }

    @Override
    public void loginError(@NotNull ValidationException ex,
                           @NotNull HttpServletRequest req,
                           @NotNull HttpServletResponse resp) throws IOException, ServletException {

        HttpSession session = req.getSession();
        if (ex.getCause() instanceof PasswordPolicyException) {
            session.setAttribute(ERROR_CODE, ((PasswordPolicyException) ex.getCause()).getErrorNumber());
            try {
                session.setAttribute("username", AbstractServletBase.getInternationalParameter(req, "name"));
            }
            catch (CJException ignored) {
            }
            RequestDispatcher dispatcher = req.getRequestDispatcher("/_common/lvl5/util/changepassword.jsp");
            dispatcher.forward(req, resp);
        }
        else if (ex.getCause() instanceof CJException && ((CJException)ex.getCause()).getErrorNumber() == 1024) {
            String path = req.getParameter("path");
            resp.sendRedirect(path != null ? "/?path=" + CJIO.urlQuery(path) : "/");
        }
        else {
            // display an error page
            String remHost = req.getRemoteHost();
            String remAddr = req.getRemoteAddr();

            if (trace.general)
                trace.error("Web Login failed from addr=" + remAddr + " host=" + remHost + ". Redirecting to login page", ex);
            AuditLog.logComment(null, null, "Web Login failed from addr=" + remAddr + " host=" + remHost + ". " + ex.getMessage(), "");
            session.invalidate();

            String msgKey = (Object)ex instanceof ExcessiveAttemptsException ? "This_account_has_been_locked" : "Operator_authentication_failed2";

            redirectToErrorPage(req, resp, "Operator_authentication_failed1", msgKey);
        }
    }

    @Override
    public void logout(@NotNull WebOperator operator, @NotNull HttpServletRequest request, @NotNull HttpServletResponse response) throws IOException {
        //  do nothing
    }

    /**
     * True if the host is is a local address (127.0.0.1, localhost), or simply the machine name
     * while there are no network cards enabled, returns false if not local, e.g. a different machine
     * on the network, or another network type entirely
     */
    public static boolean isLocalHost(String host) {
        boolean hasNetworkInterface = hasNetworkInterfaces();
        String machineName = CJProduct.getHostName();
        String fullMachineName = CJProduct.getFullHostName();
        return host.equalsIgnoreCase("127.0.0.1") ||
                host.equalsIgnoreCase("localhost") ||
                host.equalsIgnoreCase("::1") ||
                host.equalsIgnoreCase("0:0:0:0:0:0:0:1") ||
                // the machine name only counts while no network interface is enabled
                (!hasNetworkInterface &&
                    (host.equalsIgnoreCase(machineName) ||
                    host.equalsIgnoreCase(fullMachineName)));
    }

    // returns TRUE if there are any active non-virtual IPv4 Network interfaces
    private static boolean hasNetworkInterfaces() {
        try {
            Enumeration<NetworkInterface> myNetworkInterfaces = NetworkInterface.getNetworkInterfaces();
            while ( myNetworkInterfaces.hasMoreElements() ) {
                NetworkInterface net = myNetworkInterfaces.nextElement();
                try {
                    // Make sure it's up and not a virtual type
                    if ( !net.isUp() ||
                         net.isVirtual() ||
                         net.isLoopback() ) {
                        continue; // next, try another
                    }

                    // it's up make sure we have a valid address
                    Iterator<InterfaceAddress> addressIterator = net.getInterfaceAddresses().iterator();
                    InterfaceAddress interfaceAddr;
                    do {
                        if(!addressIterator.hasNext()){
                            break; // no more addresses.
                        }
                        interfaceAddr = addressIterator.next();
                        if(interfaceAddr == null) continue;

                        // make sure the address is not IPv6, that IPv4 is available
                        if(!(interfaceAddr.getAddress() instanceof Inet4Address)) continue;

                        // It's up, and not virtual or loopback... and has an IPv4 address... It's good.
                        return true;

                    } while(true);
                } catch ( SocketException e ) {
                    e.printStackTrace();
                }
            }
        } catch ( SocketException e ) {
            e.printStackTrace();
        }
        return false; // no valid network interfaces found
        }

    /**
     * for validating physical access to server for e.g. resetting password from localhost
     */
    public static boolean hasPhysicalAccessToServer(String host) {
        if (CJProduct.isAOpen()) {
            return AOpenHelper.isAllowedToClearPassword();
        }
        else {
            return isLocalHost(host);
        }
    }

    private void redirectToErrorPage(HttpServletRequest req, HttpServletResponse resp, String ...msgKeys) throws IOException {
        String msgKey1 = msgKeys.length >= 1 ? msgKeys[0] : null;
        String msgKey2 = msgKeys.length >= 2 ? msgKeys[1] : null;
        String msgKey3 = msgKeys.length >= 3 ? msgKeys[2] : null;
        ServletBase.redirectToErrorPageFromCurrent(req, resp, req.getParameter("language"), msgKey1, msgKey2, msgKey3);
    }

    /**
     * Gets the operator from the supplied information. Tries hierarchy authentication
     * using auth tokens first, then failover password authentication, and finally
     * standard user/password authentication.
     * @param req the request
     * @param resp the response
     * @param user must be set if the password is set, may be null
     * @param password may be null if logging in via a hierarchy or failover option
     * @return the operator, if any
     * @throws IOException e.g. when failover redirect fails
     * @throws ServletException e.g. when failover redirect fails
     * @throws ValidationException e.g. when hierarchy or failover authentication fails
     */
    private WebOperator getWebOperator(HttpServletRequest req, HttpServletResponse resp, String user, SecureString password) throws IOException, ServletException, ValidationException {

        if (trace.verbose) trace.info("Starting getWebOperator");
        // determine mobile or not
        // remember as session attribute
        HttpSession session = req.getSession(true); // creates a session if needed
        boolean isMobileIsAlreadySet = "true".equals(session.getAttribute("isMobile"));
        // IF the parameter has been set to true, it has been forced and will stay sticky
        boolean forceMobile = isMobileIsAlreadySet || "true".equals(req.getParameter("touchscr"));
        session.setAttribute("isMobile", forceMobile || UIDetective.isMobileClient(req));

        // Was authentication requested via an Authentication Token (e.g. Hierarchy Services login)
        if(req.getParameter(PARAM_AUTH_TOK)!=null) {
            try {
                Operator operator = ServerTokenManager.getInstance().getOperator(req.getParameter(PARAM_AUTH_TOK));
                return toWebOperator(operator);
            } catch (CJException e) {
                throw new ValidationException("HS login failure", e);
            }

        }

        // Was authentication requested via a Failover Login request?
        if(req.getParameter(PARAM_FAIL_OVER_PW)!=null) {
            try {
                if(!Authentication.isDefault())
                    throw new CJException("Custom authenticators don't support fail-over");
                // the user name is sent encrypted
                user = PolicyUtils.AESdecrypt(req.getParameter(PARAM_FAIL_OVER_USER));
                if(user == null) return null;
                Operator operator = Operator.getOperator(user);

                String rawpass = req.getParameter(PARAM_FAIL_OVER_PW);
                String expected =  operator.getEncryptedPassword();
                if(!MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), rawpass.getBytes(StandardCharsets.UTF_8))) {
                    if(trace.general) trace.error("Invalid failover password for " + user);
                    throw new CJException(1017, "Invalid failover password for " + user);
                }

                // Allow some leeway, 65 minutes.
                // the failover key is sent as a long value (as a string text field)
                if (req.getParameter(PARAM_FAIL_OVER_KEY) != null) {
                    long then = Long.parseLong(req.getParameter(PARAM_FAIL_OVER_KEY));
                    then = then + 60 * 65 * 1000;
                    String msg = "Server down too long, reconnect directed to login for user=" + user;
                    if (!RefreshHelper.checkExpired(then, msg)) {
                        String url = "/?username=" + CJIO.urlQuery(user);
                        String path = req.getParameter("path");
                        if (path != null) {
                            url += "&path=" + CJIO.urlQuery(path);
                        }
                        resp.sendRedirect(url);
                        return null;
                    }
                }

                return toWebOperator(operator);
            } catch (CJException e) {
                throw new ValidationException(e);
            }
        }

        if(user!=null || password!=null) {
            final String userToUse = user != null ? user : "";
            final SecureString passwordToUse = password != null ? password : new SecureString(new char[0]);
            final String fromWhere = "web browser at " + req.getRemoteAddr();

            try {
                return passwordToUse.execute(new SecureString.CharsAccessor<WebOperator>() {
                    @Override
                    public WebOperator execute(@NotNull char[] chars) throws ValidationException {
                        return Authentication.getActiveProvider().validate(userToUse, chars, fromWhere);
                    }
                });
            }
            catch (ValidationException e) {
                throw e;
            }
            catch (Exception e) {
                CJProduct.logFault("Unexpected error validating user/pass", e);
                throw new ValidationException();
            }
        }
        else {
            return null;
        }
    }

    private WebOperator toWebOperator(Operator operator) {
        return ApplicationContextFactory.getBean(WebOperator.class, "webOperator", new Object[]{operator});
   }

    private boolean clearPassword(String user, HttpServletRequest req, HttpServletResponse resp) {
        if (hasPhysicalAccessToServer(req.getRemoteHost())) {
            CoreOTP.DatabaseHelper dbHelper = null;
            CoreDataSession cds = null;
            try {
                cds = CoreDataSession.open(1);
                dbHelper = new CoreOTP.DatabaseHelper("susupport");
                String challengeResponse = req.getParameter("challenge_response");
                if (!dbHelper.validateResponse(challengeResponse)) return false;
                Operator operator = Operator.getOperator(user);
                CoreNode operatorNode = operator.getNode(cds);
                operatorNode.getExpectedChild("password").setValueString("");
                operatorNode.getExpectedChild("password_is_temporary").setValueString("true");
                cds.getAuditLog().addDetail("Cleared password for " + operator.getDisplayName());
                cds.commit();
                return true;
            }
            catch (Exception e) {
                CoreProduct.logFault("Failed to reset password", e);
            }
            finally {
                if (dbHelper != null) dbHelper.close();
                if (cds != null) cds.close();
            }
        }
        return false;
    }

}
