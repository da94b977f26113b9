/*
 * Logs in browser requests without credentials when they come from the local machine, or from any
 * host on a Unix-based developer product. login refuses other hosts by redirecting to an error
 * page, marks the session for mobile support when an IE 11 or later browser uses the
 * field-assistant product, and returns an anonymous operator. Locality is judged by comparing the
 * remote host string with loopback forms and, when no active IPv4 network interface exists, with
 * the machine's own names. Login errors and logout need no handling here.
 */
package com.callazo.green.web.auth;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.web.Link;
import com.callazo.green.addonsupport.web.UITree;
import com.callazo.green.addonsupport.web.auth.BasicCoreOperatorProvider;
import com.callazo.green.addonsupport.web.auth.OperatorAdapter;
import com.callazo.green.addonsupport.web.auth.ValidationException;
import com.callazo.green.addonsupport.web.auth.WebOperator;
import com.callazo.green.addonsupport.web.auth.WebOperatorProvider;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Feature;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.web.UIDetective;
import com.callazo.green.web.ajax.registrants.RnetRegistrant;
import com.callazo.green.web.browser.DesktopClient;
import com.callazo.green.web.servlets.lvl5.ServletBase;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This provider automatically logs in requests coming from the local host.
 */
public class AutoLoginOperatorProvider extends BasicCoreOperatorProvider
        implements WebOperatorProvider {

    private static final CJTrace trace = new CJTrace(AutoLoginOperatorProvider.class);

    @Nullable
    @Override
    public WebOperator login(@NotNull HttpServletRequest req, @NotNull HttpServletResponse resp) throws ValidationException, IOException {
        if(!isLocalLoginOk(req)){
            // The redirect is already sent, and a null return tells the caller no operator was
            // created.
            ServletBase.redirectToErrorPageFromCurrent(req, resp, req.getParameter("language"), "Remote_host_connection_denied_error",null,null);
            return null;
        }

        if (isIE11(req) && CoreProduct.getProduct() == CJProduct.Product.FIELDASSISTANT) {
            // mark the session for mobile only support
            HttpSession session = req.getSession(true);
            // The stored isMobile value is UIDetective's verdict on the request, not simply true.
            session.setAttribute("isMobile", UIDetective.isMobileClient((req)));
        }

        // The operator holds no fields, so every auto-login gets the same fixed name, locale and
        // privileges.
        return new WebOperator() {
            @Override
            @Nullable
            public Link getStartLocation() {
                // Without Rnet listening no start location is given.
                return Feature.RnetListening.isSupported() ? getRnetStartLocation() : null;
            }

            @Override
            public int getNavigationTimeout() {
                return 0;   // session does not have a timeout
            }

            @Override
            @NotNull
            public String getLoginName() {
                return "[autologin]";
            }

            @NotNull
            public String getDisplayName() {
                return "Auto Login";
            }

            @Override
            @NotNull
            public Locale getLocale() {
                return LanguageManager.getSystemLocale();
            }

            public boolean isSystem() {
                return false;
            }

            @Nullable
            public Set<String> getPrivilegeSet(@Nullable Location location) {
                return location == null ? OperatorAdapter.ALL_PRIVILEGES : null;    // get all privileges at system level location and no privileges elsewhere
            }
        };
    }

    /**
     * Left empty: this provider checks no credentials and keeps no state of its own.
     */
    @Override
    public void loginError(@NotNull ValidationException ex, @NotNull HttpServletRequest req, @NotNull HttpServletResponse resp) throws IOException {
    }

    @Override
    public void logout(@NotNull WebOperator operator, @NotNull HttpServletRequest request, @NotNull HttpServletResponse response) throws IOException {
    }

    /**
     * DesktopClient.MSIE extracts the version from the user-agent header; 11.0 gives true, 10.0
     * gives false, and no version found gives false.
     */
    private boolean isIE11(@NotNull HttpServletRequest request) {
        boolean retVal = false;
        String userAgentString = request.getHeader("user-agent");
        String versionString = DesktopClient.MSIE.getVersion(userAgentString);
        if (versionString != null) {
            Double version = Double.parseDouble(versionString);
            if (version >= 11.0) {
                retVal = true;
            }
        }
        return retVal;
    }
    
    private static boolean isLocalLoginOk(HttpServletRequest request){
        String remHost = request.getRemoteHost();

        if (trace.verbose) {
            trace.info("remote host = "+(remHost == null ? "null" : remHost));
        }

        // On Unix-based developer products every host passes, whatever the host check says.
        boolean developerOverride = CJProduct.isDeveloper() && CJProduct.isOsUnixBased();
        return isLocalHost(remHost) || developerOverride;
    }

    private static boolean isLocalHost(String host){
        boolean hasNetworkInterface = hasNetworkInterfaces();

        String machineName = CJProduct.getHostName();
        String fullMachineName = CJProduct.getFullHostName();

        return host.equalsIgnoreCase("127.0.0.1") ||
                host.equalsIgnoreCase("localhost") ||
                host.equalsIgnoreCase("::1") ||   // ipv6 loopback
                host.equalsIgnoreCase("0:0:0:0:0:0:0:1") ||   // ipv6 loopback, uncompressed form
                        // the machine name only counts as local when there is no network interface
                (!hasNetworkInterface && (host.equalsIgnoreCase(machineName) || host.equalsIgnoreCase(fullMachineName)));
    }

    /**
     * True as soon as one interface that is up, not virtual and not loopback has an IPv4 address;
     * IPv6-only interfaces do not count. If the interfaces cannot be listed, false is returned,
     * which lets the machine's own names count as local.
     */
    private static boolean hasNetworkInterfaces(){
        try {

            //Use java to get all the network interfaces.
            Enumeration<NetworkInterface> myNetworkInterfaces = NetworkInterface.getNetworkInterfaces();

            //Iterate over all the interfaces found.
            while( myNetworkInterfaces.hasMoreElements() ) {
                NetworkInterface net = myNetworkInterfaces.nextElement();

                try {
                    //if the interface is not loop-back check it to see if it has any IP addresses.
                    if( net.isUp() && !net.isVirtual() && !net.isLoopback() ) {
                        List<InterfaceAddress> myInterfaceAddresses = net.getInterfaceAddresses();

                        //A non-null IPv4 address means we found a real interface.
                        for (InterfaceAddress interfaceAddr : myInterfaceAddresses) {
                            if (interfaceAddr != null && interfaceAddr.getAddress() instanceof Inet4Address)
                                return true;
                        }
                    }
                } catch (RuntimeException ignore){} // skip interfaces that fail to report their state
            }
        } catch (SocketException ignore) {}
        
        return false;
    }

    @Nullable
    private static Link getRnetStartLocation() {
        // try-with-resources closes the data session on every path, including the early null
        // return.
        try (CoreDataSession cs = CoreDataSession.open()) {
            final CoreNode possibleStartLocation = RnetRegistrant.getRnetTreeLocation(cs);
            if (possibleStartLocation == null) {
                return null;
            }
            return Link.createLink(UITree.NET, possibleStartLocation.getPath(), null, null, null, null);

        } catch (CoreDatabaseException ignored) {
        }
        // Reached only after a CoreDatabaseException, which yields no start location.
        return null;
    }
}
