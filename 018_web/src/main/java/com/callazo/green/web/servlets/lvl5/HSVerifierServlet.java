/*
 * Answers a request from another server, checked by the "spwd" server password, with a plain-text
 * body. The body is either an https bookmark URL on the server named by "server", or an error key
 * such as "hs_invalid_location". The URL is built from the path, action and facet parameters.
 * Under default authentication, the operator named in the request must exist and must have view
 * privilege on the location. If the operator's "pwd" also matches, a server token is appended to
 * the URL; otherwise "fwd=true" is appended. Each path writes exactly one response string.
 */
package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.addonsupport.web.auth.Authentication;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.web.UrlBean;
import com.callazo.green.common.web.UrlBuilder;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.hierserv.HSUtil;
import com.callazo.green.core.hierserv.ServerTokenManager;
import com.callazo.green.core.ui.UserSession;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HSVerifierServlet extends HttpServlet
{
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        handleRequest(request, response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        handleRequest(request, response);
    }

    public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        try {
            StringBuilder output = new StringBuilder();
            // The server password is checked against the root data session before any other
            // parameter is used.
            if (HSUtil.isServerPassword(CoreDataSession.getRootSession(), request.getParameter("spwd"))) {
                UrlBean urlBean = new UrlBean();
                urlBean.setGqlPath(request.getParameter("path"));
                urlBean.setActionSet(request.getParameter("action-set"));
                urlBean.setAction(request.getParameter("action"));
                urlBean.setActionCategory(request.getParameter("actioncat"));
                urlBean.setActionInstance(request.getParameter("instance"));
                urlBean.setFacet(request.getParameter("facet"));

                CoreDataSession session = null;
                UserSession us = null;
                String authTok = null;
                // Without default authentication, the operator, password and location checks are
                // skipped, and the URL always carries fwd=true.
                if (Authentication.isDefault()) {
                    try {
                        Operator operator = null;
                        try {
                            // A CJException from the lookup is treated the same as an unknown
                            // operator.
                            operator = Operator.getOperator(request.getParameter("operator"));
                        } catch (CJException e) {
                            // operator not found
                        }

                        if (operator == null) {
                            respondWith(response, "operator_not_authorized_on_server");
                            return;
                        }

                        String password = request.getParameter("pwd");
                        // The "pwd" parameter is compared with the operator's stored encrypted
                        // password value. A mismatch or a missing "pwd" only leaves authTok null;
                        // the location privilege check still runs.
                        if (password != null && password.equals(operator.getEncryptedPassword())) {
                            ServerTokenManager manager = ServerTokenManager.getInstance();
                            authTok = manager.getToken(operator);
                        }

                        // This local subclass only opens a data session as the named operator, so
                        // the path is evaluated with that operator's privileges.
                        class HSVerifierUserSession extends UserSession {
                            public HSVerifierUserSession(Operator operator) {
                                super(operator, "core", false);
                            }
                        }

                        us = new HSVerifierUserSession(operator);
                        session = CoreDataSession.open(us);
                        // The path is evaluated as an expression from the root; a bad expression
                        // gives hs_invalid_location.
                        CoreNode location = session.getRoot().evalToNode(urlBean.getGqlPath());
                        if (!location.hasViewPriv()) {
                            respondWith(response, "hs_no_location_privileges");
                            return;
                        }
                    } catch (CoreExpressionException ex) {
                        respondWith(response, "hs_invalid_location");
                        return;
                    } finally {
                        // Both sessions are closed on every exit from the block, including the
                        // early returns for missing privileges or an invalid location.
                        if (session != null)
                            session.close();
                        if (us != null)
                            us.close();
                    }
                }

                UrlBuilder builder = new UrlBuilder();
                output.append("https://").append(CJIO.urlPath(request.getParameter("server")))
                        .append("/_common/lvl5/bookmark.jsp?path=")
                        .append(CJIO.urlQuery(builder.getRelativeUrl(urlBean)));
                if (authTok != null) {
                    output.append("&").append("auth-tok").append("=").append(CJIO.urlQuery(authTok));
                } else {
                    output.append("&").append("fwd").append("=true");
                }
                respondWith(response, output.toString());
            }   else {
                respondWith(response, "hs_server_request_not_authorized");
            }
        } catch (Exception e) {
                // Any failure, including an error writing the response, is printed and rethrown as
                // a ServletException.
                e.printStackTrace();
                throw new ServletException(e);
        }
    }

    /**
     * The message becomes the whole response body, and no content type is set here.
     */
    private void respondWith(HttpServletResponse response, String msg) throws IOException {
        response.getWriter().write(msg);
    }
}
