/*
 * Serves a browser's tree widget over HTTP. Each request verifies the browser session and fetches
 * or creates that session's TreeFamily. Then, under the family's lock, it defines the requested
 * tree if it is new, loads an asked-for branch and drains the pending updates. The updates become
 * a dom4j TREE element, which TreeJsonConverter turns into the JSON body. The family lives in the
 * session under FAMILY_KEY, and a static session listener, registered in init and removed in
 * destroy, closes it when the session ends.
 */
package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.ajax.bean.Content;
import com.callazo.green.web.ajax.bean.TreeError;
import com.callazo.green.web.ajax.bean.TreeNode;
import com.callazo.green.web.ajax.conversion.TreeJsonConverter;
import com.callazo.green.web.data.CoreDataAccessLayer;
import com.callazo.green.web.jsp.tags.tree.CoreContentHandler;
import com.callazo.green.web.trees.TreeChangeWatcher;
import com.callazo.green.web.trees.TreeEffects;
import com.callazo.green.web.trees.TreeFamily;
import com.callazo.green.web.util.Item;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.PredicateUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * The live trees of a browser session (wbs): one TreeFamily per session, fed with the core's
 * changes by a TreeChangeWatcher and closed with the session. treeid and root define a tree the
 * first time they are asked for; path asks for the branch at that path (its items are answered);
 * without path the request is a poll answered with the updates since the last answer. The answer
 * is the tree payload as JSON (TreeJsonConverter): {"TREE":{"TREENODE":[...],"TREEERROR":[...]}}.
 */
public class TreeUpdateServlet extends ServletBase {
    private static final CJTrace trace = new CJTrace(TreeUpdateServlet.class);

    /** the key the session keeps its tree family under */
    static final String FAMILY_KEY = "treeupdate.family";

    /** closes a session's tree family with the session */
    private static final UserSession.Listener closer = new UserSession.Listener() {
        // Activation needs no action; only closing matters here.
        public void sessionActivated(UserSession session) {
        }

        public void sessionClosed(UserSession session) {
            // Removing the family before closing it means the closed family can no longer be found
            // in the session; the value is null when the session never asked for a tree.
            Object family = session.remove(FAMILY_KEY);
            if (family != null)
                ((TreeFamily) family).close();
        }
    };

    @Override
    public void init() throws ServletException {
        super.init();
        // The listener is one static object shared by all sessions, so it is added once here and
        // must be removed again in destroy.
        UserSession.addListener(closer);
    }

    @Override
    public void destroy() {
        UserSession.removeListener(closer);
        super.destroy();
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // POST is served exactly like GET.
        doGet(req, resp);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        WebBrowserSession wbs;
        try {
            wbs = WebBrowserSession.verifySession(req);
        } catch (CJInvalidSessionException e) {
            // A missing session yields a 403 with nothing else written.
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, "No session");
            return;
        }
        String treeId = req.getParameter("treeid");
        String rootPath = req.getParameter("root");
        String path = req.getParameter("path");
        List updates;
        try {
            TreeFamily family = getFamily(wbs);
            // Locking the family keeps requests of one session from interleaving tree definition,
            // branch loading and update draining, so each batch of updates goes to exactly one
            // answer.
            synchronized (family) {
                // A tree is defined only on its first request; later requests reuse it, and their
                // root value has no effect.
                if (treeId != null && !family.hasTree(treeId))
                    family.defineTree(treeId, rootPath, PredicateUtils.truePredicate(), contentHandlers(), new HashMap(), new TreeEffects());
                if (path != null) {
                    // A path without a treeid is answered with a 400 through the catch below.
                    if (treeId == null)
                        throw new CJException("A branch is asked for without its tree");
                    Item branch = family.requestBranch(treeId, path);
                    if (branch == null)
                        throw new CJException("No branch at " + path);
                    // Loading the branch's children lets the retrieveUpdates call that follows
                    // answer its items in this same response.
                    family.retrieveChildren(branch);
                }
                updates = family.retrieveUpdates();
            }
        } catch (CJException e) {
            if (trace.general)
                trace.error("Tree request failed", e);
            // Any CJException, including the two thrown above, becomes a 400 that carries its
            // message; it is traced only when general tracing is on.
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
            return;
        }
        // The answer is marked expired so that repeated polls are never served from a cache.
        addExpiration(resp);
        resp.setContentType("application/json; charset=UTF-8");
        resp.getWriter().print(new TreeJsonConverter().convert(toElement(updates)).getText());
    }

    /** the session's tree family, made with its change watcher on first use */
    private static TreeFamily getFamily(WebBrowserSession wbs) throws CJException {
        // Locking the session keeps two first requests from each creating a family and a watcher.
        synchronized (wbs) {
            TreeFamily family = (TreeFamily) wbs.get(FAMILY_KEY);
            if (family == null) {
                CoreDataAccessLayer dataAccess = new CoreDataAccessLayer(wbs);
                family = new TreeFamily(dataAccess);
                // the watcher must be set before the tree's items register their watches
                dataAccess.setWatcher(new TreeChangeWatcher(family));
                wbs.put(FAMILY_KEY, family);
            }
            return family;
        }
    }

    /** the items' content: their display names (a tree needs at least one content) */
    private static List contentHandlers() {
        List handlers = new ArrayList();
        handlers.add(new CoreContentHandler("name", "displayname"));
        return handlers;
    }

    /** the tree payload of the messages (TreeNode and TreeError) */
    private static Element toElement(List updates) {
        // An empty update list yields an empty TREE element.
        Element tree = DocumentHelper.createElement("TREE");
        for (Iterator it = updates.iterator(); it.hasNext(); ) {
            Object update = it.next();
            // Updates that are neither a TreeNode nor a TreeError are skipped.
            if (update instanceof TreeNode) {
                addNode(tree, (TreeNode) update);
            } else if (update instanceof TreeError) {
                TreeError error = (TreeError) update;
                Element errorElement = tree.addElement("TREEERROR");
                errorElement.addAttribute("text", error.getText());
                errorElement.addAttribute("confirm", String.valueOf(error.isConfirm()));
                // An error with no node list is written without child TREENODE elements.
                if (error.getTreeNodes() != null) {
                    for (Iterator nodes = error.getTreeNodes().iterator(); nodes.hasNext(); )
                        addNode(errorElement, (TreeNode) nodes.next());
                }
            }
        }
        return tree;
    }

    private static void addNode(Element parent, TreeNode node) {
        Element element = parent.addElement("TREENODE");
        // dom4j leaves out attributes of null value
        element.addAttribute("action", node.getAction());
        element.addAttribute("treeid", node.getTreeid());
        element.addAttribute("id", node.getId());
        element.addAttribute("parentId", node.getParentId());
        element.addAttribute("preceeding_sibling", node.getPreceeding_sibling());
        element.addAttribute("replacing", node.getReplacing());
        // haschildren and do_it are always written, as true or false, while the Boolean flags
        // below appear only when they are set.
        element.addAttribute("haschildren", String.valueOf(node.isHaschildren()));
        element.addAttribute("do_it", String.valueOf(node.isDo_it()));
        flag(element, "selectable", node.getSelectable());
        flag(element, "disabled", node.getDisabled());
        flag(element, "deletable", node.getDeletable());
        flag(element, "dragable", node.getDragable());
        flag(element, "kidable", node.getKidable());
        flag(element, "editable", node.getEditable());
        flag(element, "visible", node.getVisible());
        flag(element, "autoExpand", node.getAutoExpand());
        // Each content becomes a CONTENT child holding key, value and editable, the last as true
        // or false.
        for (Content content : node.getContents()) {
            Element contentElement = element.addElement("CONTENT");
            contentElement.addAttribute("key", content.getKey());
            contentElement.addAttribute("value", content.getValue());
            contentElement.addAttribute("editable", String.valueOf(content.isEditable()));
        }
    }

    /**
     * A null flag leaves the attribute out, so getDisabled() returning null writes nothing, while
     * FALSE writes disabled="false".
     */
    private static void flag(Element element, String name, Boolean value) {
        if (value != null)
            element.addAttribute(name, value.toString());
    }
}
