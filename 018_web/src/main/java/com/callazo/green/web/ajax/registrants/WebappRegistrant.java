/*
 * Answers client queries about web applications and their servlets, turning each request's command
 * parameter into a listing or a lifecycle action. handleQuery dispatches on the command. list and
 * listServlets fetch beans through a new WebserverProxy, load them as rows into a data container,
 * sort it by the query parameters and return it as one XML payload. webappCommand runs start,
 * stop, remove or undeploy and then answers with a fresh list, adding a status message payload
 * when the action fails with an IOException. Change sets are not acted on.
 */
package com.callazo.green.web.ajax.registrants;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.web.ajax.payload.SimpleXmlStringPayload;
import com.callazo.green.web.ajax.payload.XValueChangesetPayload;
import com.callazo.green.web.ajax.payload.XValueQueryPayload;
import com.callazo.green.web.cjx.data.QueryParameter;
import com.callazo.green.web.cjx.data.QueryParameters;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.green.web.tools.webapp.HdsWebappContainer;
import com.callazo.green.web.tools.webapp.HdsWebappServletContainer;
import com.callazo.green.web.tools.webapp.HdsWebappStatusContainer;
import com.callazo.green.web.tools.webapp.ServletBean;
import com.callazo.green.web.tools.webapp.WebappBean;
import com.callazo.green.web.tools.webapp.WebserverProxy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This  is the registrant for managing add-ons
 *
 */
public class WebappRegistrant extends CjxRegistrant {
    private static final CJTrace trace = new CJTrace(WebappRegistrant.class);

    /**
     * Name of the query parameter whose value picks a Command by its exact enum constant name.
     */
    public static final String command = "command";


    /**
     * Actions a client can ask for. Only start, stop, remove and undeploy carry message keys; the
     * others leave both keys null, and only those four reach webappCommand, where the failure key
     * is looked up.
     */
    public static enum Command {
        list,
        start("StartSuccessful", "StartFailed"),
        stop("StopSuccessful", "StopFailed"),
        remove("RemoveSuccessful", "UndeployFailed"),
        undeploy("UndeploySuccessful", "UndeployFailed"),
        disable,
        enable,
        servlets,
        deploy;
        private String successKey;
        private String failureKey;

        Command() {
        }
        Command(String successKey, String failureKey) {
            this.successKey = successKey;
            this.failureKey = failureKey;
        }

        public String getSuccessKey() {
            return successKey;
        }

        public String getFailureKey() {
            return failureKey;
        }
    }

    public WebappRegistrant(WebBrowserSession wbs) {
        super(wbs);
    }

    @Override
    public List handleQuery(XValueQueryPayload queryPayload) {
        if (trace.general) {
            trace.info("handleQuery: queryPayload=[" + queryPayload.toString() + "]");
        }
        QueryParameters parms = queryPayload.getParms();
        // valueOf needs the value to match a constant name exactly, case included; any other text
        // throws IllegalArgumentException out of this method.
        WebappRegistrant.Command webAppCommand = Command.valueOf(parms.getParameter(command).getValue());
        if (trace.general) {
            trace.info("handleQuery. command=[" + webAppCommand + "]");
        }
        switch (webAppCommand) {
            case list:
                return list(parms);
            case servlets:
                return listServlets(parms);
            case start:
            case stop:
            case remove:
            case undeploy:
                return webappCommand(webAppCommand, parms);
            // disable, enable and deploy land here and get an empty answer.
            default:
                return new ArrayList<SimpleXmlStringPayload>();
        }
    }

    /**
     * Returns an empty list outside developer products. Otherwise rows are keyed id_0, id_1 and so
     * on in the order the proxy returns servlets, then the container is sorted by the request's
     * parameters; any failure is only traced, leaving the list empty.
     */
    public List<SimpleXmlStringPayload> listServlets(QueryParameters params) {
        List<SimpleXmlStringPayload> webAppPayloadList = new ArrayList<SimpleXmlStringPayload>();

        if (CoreProduct.isDeveloper()) {
            if (trace.general) {
                trace.info("details request:"+params.asXml());
            }

            // The web application to inspect comes from the parameter named after the Name column.
            String webappName = params.getParameter(HdsWebappContainer.ColId.Name.eval()).getValue();

            HdsWebappServletContainer webappDetailHds = new HdsWebappServletContainer(wbs);

            try {
                WebserverProxy webserver = new WebserverProxy();
                List<ServletBean> servletBeanList = webserver.getServlets(webappName);

                int id = 0;
                for (ServletBean webappBean : servletBeanList) {
                    webappDetailHds.addRow("id_" + (id++), webappBean);
                }
                webappDetailHds.clearChangeFlags();
                webappDetailHds.sort(params);
                webAppPayloadList.add(webappDetailHds.asPayload());
            }
            catch (Exception e) {
                if (trace.on)
                    trace.error("A problem occurred list webapps.", e);
            }
            if (trace.general) {
                trace.info("findAssigned request complete, returning [" + webappDetailHds.rowCount() + "]");
            }
        }
        return webAppPayloadList;
    }

    /**
     * Builds the web application list. The optional dirSizeFor parameter names one application
     * whose directory sizes are filled in; the rest are listed without them. A failure is traced
     * and leaves the returned list empty.
     */
    public List<SimpleXmlStringPayload> list(QueryParameters sortParams) {
        if (trace.general) {
            trace.info("list request:"+sortParams.asXml());
        }
        QueryParameter dirSizeForParam = sortParams.getParameter("dirSizeFor");
        final String dirSizeFor = dirSizeForParam == null ? null : dirSizeForParam.getValue();

        List<SimpleXmlStringPayload> webAppPayloadList = new ArrayList<SimpleXmlStringPayload>();

        HdsWebappContainer webappHds = new HdsWebappContainer(wbs);

        try {
            WebserverProxy webserver = new WebserverProxy();
            final boolean isDeveloper = CJProduct.isDeveloper();
            List<WebappBean> webappBeanList = webserver.getAvailableWebapps(isDeveloper);

            // Sorts before ids are assigned: in developer products internal applications come
            // first, then display names compare alphabetically within each group. For example,
            // internal Zeta precedes non-internal Alpha there, while outside developer mode Alpha
            // comes first.
            Collections.sort(webappBeanList, new Comparator<WebappBean>() {
                @Override
                public int compare(WebappBean o1, WebappBean o2) {
                    if (isDeveloper) {
                        if (o1.isInternal() && !o2.isInternal()) return -1;
                        if (o2.isInternal() && !o1.isInternal()) return 1;
                    }
                    return o1.getDisplayName().compareTo(o2.getDisplayName());
                }
            });

            int id = 0;
            for (WebappBean webappBean : webappBeanList) {
                // When dirSizeFor is absent it is null, equals(null) is false, and no sizes are
                // filled in.
                if (webappBean.getName().equals(dirSizeFor))
                    webserver.fillInDirSizes(webappBean);
                webappHds.addRow("id_" + (id++), webappBean);
            }
            webappHds.clearChangeFlags();
            // Applies the client's requested ordering on top of the id order set above.
            webappHds.sort(sortParams);
            webAppPayloadList.add(webappHds.asPayload());
        }
        catch (Exception e) {
            if (trace.on)
                trace.error("A problem occurred list webapps.", e);
        }
        if (trace.general) {
            trace.info("Webapp list request complete, returning [" + webappHds.rowCount() + "]");
        }
        return webAppPayloadList;
    }

    /**
     * Runs one lifecycle action on the application named by the Name parameter and replies with
     * the refreshed list, passing the same params so sorting and dirSizeFor still apply. remove
     * and undeploy both call removeAddOn, differing only in its boolean flag.
     */
    public List<SimpleXmlStringPayload> webappCommand(Command webappCommand, QueryParameters params) {
        try {
            String webappName = params.getParameter(HdsWebappContainer.ColId.Name.eval()).getValue();
            WebserverProxy webserver = new WebserverProxy();

            try {
                switch (webappCommand) {
                    case start:
                        webserver.enableAddOn(webappName);
                        break;
                    case stop:
                        webserver.disableAddOn(webappName);
                        break;
                    case remove:
                        webserver.removeAddOn(webappName, true);
                        break;
                    case undeploy:
                        webserver.removeAddOn(webappName, false);
                        break;
                }
                return list(params);
            } catch (IOException e) {
                // An IOException from the action still yields the list, followed by a localized
                // status message built from the command's failure key with the application name
                // and the product's distribution name as arguments.
                HdsWebappStatusContainer webappStatus = new HdsWebappStatusContainer();
                PropertyResource staticText = new PropertyResource(wbs.getOperator().getUserLocale(), "StaticText");
                webappStatus.setMessage(staticText.lookup(webappCommand.getFailureKey(), new Object[]{webappName, CJProduct.getDistProductName()}));

                List<SimpleXmlStringPayload> webAppPayloadList = list(params);
                webAppPayloadList.add(webappStatus.asPayload());
                return webAppPayloadList;
            }
        } catch (Exception e) {
            // Any other failure is only traced and yields an empty list.
            if (trace.on)
                trace.error("A problem occurred list webapps.", e);
        }
        return new ArrayList<SimpleXmlStringPayload>();
    }

    /**
     * Change sets are ignored; every call returns an empty list.
     */
    @Override
    public List<SimpleXmlStringPayload> handleChange(XValueChangesetPayload changesetPayload) {
        return new ArrayList<SimpleXmlStringPayload>();
    }
}
