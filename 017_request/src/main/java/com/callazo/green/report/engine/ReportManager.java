package com.callazo.green.report.engine;

import com.callazo.green.common.IndeterminateLongOperationInteractionInterface;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.report.engine.request.AuditRecordRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Runs report queries. A query is a document whose root element holds one element per request,
 * named by the request's kind, each with its own where clause (see Request), e.g.
 * <pre>
 * &lt;query max-count="500"&gt;
 *   &lt;audit-record&gt;&lt;where&gt;...&lt;/where&gt;&lt;/audit-record&gt;
 * &lt;/query&gt;
 * </pre>
 * The optional max-count attribute limits the rows of each request at each location. Every
 * request runs at every location, in the order given; the rows go to the handler as one document
 * whose root element is "result-list". After the run, getMetaInfo tells what was run, when, by whom,
 * how many rows each request gave and whether the run was cancelled or cut short (in
 * "max-count-reached", the limit), and gives the trees of the locations ("tree" with the tree's
 * reference name in "rn" and the depth of the rows' nesting in "max-depth": 1, the rows are flat).
 */
public class ReportManager {
    /** The request kinds by the element name that selects them in a query. */
    private static final Map<String, Class<? extends Request>> REQUESTS = new LinkedHashMap<String, Class<? extends Request>>();

    static {
        REQUESTS.put("audit-record", AuditRecordRequest.class);
    }

    private Document metaInfo;

    /**
     * Runs the query for the operator at each location, sending the rows to the handler.
     * @param locations the locations to run at: nodes, or paths of nodes
     * @param feedback hears of progress and is asked whether to cancel; may be null
     * @throws MalformedQueryException when there is no query, it names an unknown request, a
     *                                 request's element cannot be read, or a location is unknown
     * @throws SAXException when the handler fails or a request fails
     */
    public void process(Document query, Operator operator, List<?> locations, ContentHandler handler,
                        final IndeterminateLongOperationInteractionInterface feedback)
            throws MalformedQueryException, SAXException {
        if (query == null || query.getRootElement() == null)
            throw new MalformedQueryException("No query");
        Element root = query.getRootElement();
        int maxCount = 0;
        String max = root.getAttributeValue("max-count");
        if (max != null) {
            try {
                maxCount = Integer.parseInt(max.trim());
            } catch (NumberFormatException e) {
                throw new MalformedQueryException("max-count is no number: " + max, e);
            }
        }
        List<String> names = new ArrayList<String>();
        List<Request> requests = new ArrayList<Request>();
        for (Object child : root.getChildren()) {
            Element elem = (Element) child;
            Class<? extends Request> type = REQUESTS.get(elem.getName());
            if (type == null)
                throw new MalformedQueryException("Unknown request " + elem.getName());
            Request request;
            try {
                request = type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new MalformedQueryException("Cannot make request " + elem.getName(), e);
            }
            request.init(elem);
            names.add(elem.getName());
            requests.add(request);
        }

        CoreDataSession session;
        try {
            session = operator != null ? CoreDataSession.open(operator) : CoreDataSession.open();
        } catch (CoreDatabaseException e) {
            throw new SAXException(e.getMessage(), e);
        }
        Element meta = new Element("meta-info");
        metaInfo = new Document(meta);
        meta.addContent(new Element("operator").setText(session.getOperator().getLoginName()));
        meta.addContent(new Element("start").setText(DateTimeField.format(new Date())));
        Element locationsElem = new Element("locations");
        meta.addContent(locationsElem);
        Element requestsElem = new Element("requests");
        meta.addContent(requestsElem);
        long recordsSeen = 0;
        boolean cancelled = false;
        boolean cutShort = false;
        try {
            List<CoreNode> nodes = new ArrayList<CoreNode>();
            for (Object location : locations) {
                String path = location instanceof CoreNode ? ((CoreNode) location).getPath() : String.valueOf(location);
                try {
                    nodes.add(session.getRoot().evalToNode(path));
                } catch (CoreExpressionException e) {
                    throw new MalformedQueryException("Unknown location " + path, e);
                }
                locationsElem.addContent(new Element("location").setAttribute("path", path));
            }
            for (String tree : new String[] {"geographic", "network"})
                meta.addContent(new Element("tree").setAttribute("rn", tree).setAttribute("max-depth", "1"));
            int[] rows = new int[requests.size()];
            Context.ProgressListener listener = new Context.ProgressListener() {
                public void progress(long seen) {
                    if (feedback == null)
                        return;
                    feedback.reportProgress();
                    if (feedback.hasCancelled())
                        throw new Cancelled();
                }
            };
            handler.startDocument();
            handler.startElement("", "result-list", "result-list", new AttributesImpl());
            try {
                run:
                for (CoreNode node : nodes) {
                    for (int i = 0; i < requests.size(); i++) {
                        if (feedback != null && feedback.hasCancelled()) {
                            cancelled = true;
                            break run;
                        }
                        Context context = new Context(handler, maxCount, listener);
                        try {
                            requests.get(i).doOutput(context, node, null);
                        } catch (MaxCountExceededException e) {
                            cutShort = true;
                        } catch (Cancelled e) {
                            cancelled = true;
                        } catch (SAXException | MalformedQueryException | RuntimeException e) {
                            throw e;
                        } catch (Exception e) {
                            throw new SAXException(names.get(i) + " failed at " + node.getPath() + ": " + e, e);
                        } finally {
                            rows[i] += context.getRowCount();
                            recordsSeen += context.getRecordsSeen();
                        }
                        if (cancelled)
                            break run;
                    }
                }
            } finally {
                handler.endElement("", "result-list", "result-list");
                handler.endDocument();
            }
            if (cancelled && feedback != null)
                feedback.operationHasBeenCanceled();
            for (int i = 0; i < requests.size(); i++)
                requestsElem.addContent(new Element("request").setAttribute("name", names.get(i))
                        .setAttribute("rows", String.valueOf(rows[i])));
        } finally {
            session.close();
            meta.addContent(new Element("end").setText(DateTimeField.format(new Date())));
            meta.addContent(new Element("records-seen").setText(String.valueOf(recordsSeen)));
            meta.addContent(new Element("cancelled").setText(String.valueOf(cancelled)));
            if (cutShort)
                meta.addContent(new Element("max-count-reached").setText(String.valueOf(maxCount)));
        }
    }

    /** What the last process ran (see the class comment); null before the first. */
    public Document getMetaInfo() {
        return metaInfo;
    }

    /** Unwinds a request when the feedback asks to cancel. */
    private static final class Cancelled extends RuntimeException {
        Cancelled() {
            super("cancelled", null, false, false);
        }
    }
}
