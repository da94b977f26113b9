package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.addonsupport.web.auth.Authentication;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.FileHelper;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.common.policy.PolicyUtils;
import com.callazo.green.common.web.UrlBean;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.hierserv.HSUtil;
import com.callazo.green.core.hierserv.NoAuthSSLSocketFactory;
import com.callazo.green.web.InvalidLocationException;
import com.callazo.green.web.Location;
import com.callazo.green.web.LocationRequest;
import com.callazo.green.web.actionset.Action;
import com.callazo.green.web.actionset.ActionCategory;
import com.callazo.green.web.actionset.ActionInstance;
import com.callazo.green.web.actionset.ActionSet;
import com.callazo.green.web.actionset.Facet;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Servlet command to navigate to similar nodes on the remote server.
 */
public class NavigateToServer extends AbstractCommand {

    /**
     * Its general flag gates the info logging of the verifier URL, the response line and the error
     * text.
     */
    private static final CJTrace trace = new CJTrace(NavigateToServer.class);

    /**
     * Tree path sent to the other server, taken from the 'path' request parameter or, when that is
     * absent, from the link node itself.
     */
    private String path;
    /**
     * Server address of the link node, set by extractParameters; it may carry a :port suffix that
     * the URL builders split off.
     */
    private String hostname;


    /**
     * Both branches only assign redirectURL; a null value at the end means an error was already
     * reported, so nothing else is queued.
     */
    public void execute() {

        try {
            // A CJException while reading the parameters ends the command with the missing-link
            // message before any network call is made.
            extractParameters();
        } catch (CJException e) {
            reportError("hs_missing_link");
            return;
        }

        String redirectURL = null;

        if (Authentication.isDefault()) {
            URL url = buildHSVerifierURL();
            if (url != null) {

                if (trace.general) trace.info("url=" + url);

                try {
                    String newURL = verifyWithOtherServer(url);
                    if (newURL != null) {
                        if (newURL.startsWith("https://")) {
                            if ("http".equals(request.getScheme())){ // this means we've been configured for HTTP
                                redirectURL = amendRecievedUrlForHttp(newURL, request.getLocalPort());
                            } // otherwise we are on SSL too
                            else {
                                redirectURL = newURL;
                            }
                        } else {
                            reportError(newURL);
                        }
                    }
                } catch (Exception e) {
                    // This catches I/O failures from the verifier call and the CJException thrown
                    // for a malformed reply; url is non-null here, so its host can be named.
                    reportError("hs_unknown_problem", url.getHost(), e.getMessage());
                }
            }
        } else {
            // Non-default authentication skips the verifier round trip and sends the browser
            // straight to the other host's login page.
            redirectURL = buildLoginServletURL();
        }


        if (redirectURL != null) {
            // The frame manager logs out this session and then loads the URL, which CJIO.urlQuery
            // encodes before it is embedded in the script.
            jScriptMessageList.addItem(new JscriptSimple(prefix_window + "frameManager.performLogout( null, '" + CJIO.urlQuery(redirectURL) + "');"));
        }
    }

    /**
     * When 'path' is supplied, the node id is read from 'altid'; otherwise it comes from 'id' and
     * the node's own path is used.
     */
    private void extractParameters() throws CJException {

        path = request.getParameter("path");
        hostname = "<unknown>";

        // The data session is closed by try-with-resources once the path and server address have
        // been read.
        try (CoreDataSession cds = CoreDataSession.open()) {
            long dbid = Long.parseLong(path == null ? request.getParameter("id") : request.getParameter("altid"));

            CoreNode hsLink = cds.getExpectedNode(dbid);

            if (path == null) {
                path = hsLink.getPath();
            }

            hostname = HSUtil.getServerIP(hsLink);

        }
    }


    private String buildLoginServletURL() {
        StringBuilder buffer = new StringBuilder(512);
        buffer.append(request.getScheme()).append("://");

        String hostname = this.hostname;

        // Example: 'other:8443' becomes 'other'; the remote port is dropped because the local port
        // is appended below instead.
        if (hostname.lastIndexOf(":") != -1) {
            String[] parts = hostname.split(":");
            hostname = parts[0];
        }

        buffer.append(hostname);
        // Port 80 is left implicit; any other local port, including 443 under https, is written
        // out.
        if (request.getLocalPort() != 80) {
            buffer.append(":").append(request.getLocalPort());
        }
        buffer.append("/?lang=").
                append(webBrowserSession.getOperator().getUserLocale()).
                append("&username=").
                append(CJIO.urlQuery(webBrowserSession.getOperator().getLoginName()));


        Location locationObject = webBrowserSession.getLocationObject();
        if (locationObject != null) {
            UrlBean urlBean = locationObject.getUrl();
            // Clears the node ids and sets the path, so the location URI names the target by path
            // while keeping the rest of the current location settings.
            urlBean.setDbids(new Long[0]);
            urlBean.setGqlPath(path);

            buffer.append("&path=").append(CJIO.urlQuery(new LocationRequest(urlBean).getLocationUri()));
        }

        return buffer.toString();
    }

    /**
     * Returns an https URL for /HSVerifier on the other host, keeping an explicit port only when
     * it parses as a number; otherwise it uses the default https port. On any failure it returns
     * null after reporting.
     */
    private URL buildHSVerifierURL() {
        String hostname = this.hostname;

        try (CoreDataSession cds = CoreDataSession.open()) {
            String urlFilePart = buildHSVerifierURLPart(cds);
            int port = -1;

            if (hostname.lastIndexOf(":") != -1) {
                String[] parts = hostname.split(":");
                hostname = parts[0];

                try {
                    // A non-numeric port such as 'host:abc' leaves port at -1, so the two-argument
                    // URL form with the default https port is used.
                    port = Integer.parseInt(parts[1]);
                } catch (NumberFormatException e) {
                    // ignore it
                }
            }
            if (port == -1) {
                return new URL("https", hostname, urlFilePart);
            } else {
                return new URL("https", hostname, port, urlFilePart);
            }
        } catch (Exception e) {
            // execute treats the null return as already reported and skips both the verifier call
            // and the redirect.
            reportError("hs_unknown_problem", hostname, e.getMessage());
            return null;
        }
    }

    /**
     * Makes a single GET and returns the first response line. It returns null after reporting when
     * the reply is empty, the connection is refused or the host cannot be resolved; other
     * exceptions propagate to execute.
     */
    private String verifyWithOtherServer(URL url) throws Exception {

        HttpsURLConnection connection = null;
        BufferedReader reader = null;

        try {
            connection = (HttpsURLConnection) url.openConnection();
            connection.setHostnameVerifier(new HostnameVerifier() {

                public boolean verify(String urlHost, SSLSession session) {
                    return true;
                }
            });

            connection.setSSLSocketFactory(new NoAuthSSLSocketFactory());
            connection.setRequestMethod("GET");
            connection.setDoInput(true);

            connection.connect();
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            // Only the first line is read; execute decides whether it is an https URL or an error
            // message key.
            String newUrl = reader.readLine();

            if (trace.general) trace.info("response=" + newUrl);

            if (newUrl == null) {
                reportError("hs_no_response", url.getHost());
                return null;
            }

            return newUrl;

        } catch (ConnectException e) {
            reportError("hs_server_down", url.getHost());
            return null;
        } catch (UnknownHostException e) {
            reportError("hs_unknown_host", url.getHost());
            return null;
        }

        finally {
            // The finally block runs on every exit, including the early error returns, so the
            // reader and connection are released each time.
            if (reader != null) FileHelper.closeQuiet(reader);
            if (connection != null) connection.disconnect();
        }
    }


    /**
     * Builds the verifier query: the path, then the optional display context, then the operator
     * and server credentials. If anything in the display block throws, parameters appended before
     * that point stay and the rest are skipped.
     */
    private String buildHSVerifierURLPart(CoreDataSession cds) throws CJDataValueException {

        StringBuilder buffer = new StringBuilder(512);

        buffer.append("/HSVerifier?path=").append(CJIO.urlQuery(path)); 

        try {
            Location locationObject = webBrowserSession.getLocationObject();

            ActionSet actionSet = locationObject.getCurrentActionSet();
            Action action = locationObject.getCurrentAction();
            ActionCategory actionCat = locationObject.getCurrentActionCategory();
            ActionInstance actionInstance = locationObject.getCurrentActionInstance();
            Facet facet = locationObject.getCurrentFacet();

            buffer.append("&action-set=").append(actionSet.getType());
            // Each page* request parameter, when present, overrides the matching value taken from
            // the current location.
            buffer.append("&action=").append(request.getParameter("pageaction") == null ?
                    action.getName() : request.getParameter("pageaction"));
            buffer.append("&actioncat=").append(request.getParameter("pagecategory") == null ?
                    actionCat.getName() : request.getParameter("pagecategory"));
            buffer.append("&instance=").append(request.getParameter("pageinstance") == null ?
                    actionInstance.getName() : request.getParameter("pageinstance"));
            buffer.append("&facet=").append(request.getParameter("pagefacet") == null ?
                    facet.getName() : request.getParameter("pagefacet"));

        } catch (Exception e) {
            // don't care, the display parameters are just left out
        }

        buffer.append("&operator=").append(CJIO.urlQuery(webBrowserSession.getOperator().getLoginName()));
        buffer.append("&pwd=").append(CJIO.urlQuery(webBrowserSession.getOperator().getEncryptedPassword()));
        // Appends the stored server address unchanged, including any :port suffix.
        buffer.append("&server=").append(hostname);
        // The system password from the data session is AES-encrypted with the system key type and
        // then URL-encoded.
        buffer.append("&spwd=" ).append(CJIO.urlQuery(
                PolicyUtils.AESencrypt(HSUtil.getPassword(cds), PolicyUtils.KeyType.SYSTEM)));

        return buffer.toString();
    }


    /**
     * Looks up errMsgKey in the operator's locale StaticText resources with args filled in, shows
     * the text as an alert, then queues a jump back to the current tree location.
     */
    private void reportError(String errMsgKey, Object... args) {
        PropertyResource resource = new PropertyResource(webBrowserSession.getOperator().getUserLocale(), "StaticText");
        String errMsg = resource.lookup(errMsgKey, args);

        if (trace.general) trace.info("errMsg=" + errMsg);

        jScriptMessageList.addItem(new JscriptSimple("alert('" + CJIO.js(errMsg) + "');"));

        // With a location, the jump also restores the current action, category, instance and
        // facet; if reading any of these throws InvalidLocationException, the path-only jump below
        // is used.
        Location location = webBrowserSession.getLocationObject();
        if (location != null) {
            try {
                // jump back to the current tree location and display
                jScriptMessageList.addItem(new JscriptSimple(prefix_main + "jumpToTreeLocation('" +
                        CJIO.js(webBrowserSession.getCurrentTreeLocation().getPath()) + "', null ," +
                        "'" + CJIO.js(location.getCurrentAction().getName()) + "'," +
                        "'" + CJIO.js(location.getCurrentActionCategory().getName()) + "'," +
                        "'" + CJIO.js(location.getCurrentActionInstance().getName()) + "'," +
                        "'" + CJIO.js(location.getCurrentFacet().getName()) + "'" +
                        ");"));
                // Returning here keeps the path-only jump from being queued as well.
                return;
            } catch (InvalidLocationException ignored) {
            }
        }

        jScriptMessageList.addItem(new JscriptSimple(prefix_main + "jumpToTreeLocation('" +
                CJIO.js(webBrowserSession.getCurrentTreeLocation().getPath()) + "');"));
    }

    /**
     * Amend a https url from another Central server for use on an http server.
     *
     * @param receivedUrl url that was intended for use on another server
     * @param httpPort    port that should be in place in the amended url
     * @return an amended url ready for use
     */
    private static String amendRecievedUrlForHttp(String receivedUrl, int httpPort) throws CJException {

        // start with "Http" in the bucket
        StringBuffer urlReplacement = new StringBuffer("http://");

        // find where the bookmark path begins in the received string
        int bookmarkPathIndex = receivedUrl.indexOf("/_common/lvl5/bookmark.jsp");
        if (bookmarkPathIndex < 8) throw new CJException("expected url malformed " + receivedUrl);

        // get the server that is not ours .. ie what we are going to modify
        String serverPath = receivedUrl.substring("https://".length(), bookmarkPathIndex);
        // rest keeps the bookmark path and its query string unchanged.
        String rest = receivedUrl.substring(bookmarkPathIndex); // get the rest

        // cut at the colon anyway
        int portSeparatorIndex = serverPath.indexOf(":");
        if (portSeparatorIndex != -1) {
            // Example: 'other:8443' becomes 'other'; without a colon the server part is kept
            // whole.
            serverPath = serverPath.substring(0, portSeparatorIndex);
        }

        urlReplacement.append(serverPath); // our desired ports appended below

        // use the given http port unless it is the default one
        if (httpPort != 80) {
            urlReplacement.append(":").append(httpPort);
        }

        // append on the rest
        urlReplacement.append(rest);

        return urlReplacement.toString();
    }
}
