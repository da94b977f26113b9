/*
 * Builds a client-side tree script in two steps around the tag's body. doStartTag opens the script
 * and the Tree control, then lets the nested tags run, which register content handlers, filters
 * and expression appliers on this tag. doEndTag resolves the root entry, writes setRoot and one
 * addItem for each allowed child with each handler's value, and closes the script. The per-use
 * lists and the filter exist only between the start and end tag and are cleared afterwards.
 */
package com.callazo.green.web.jsp.tags.tree;

import com.callazo.green.common.CJException;
import com.callazo.green.web.PlatformUserSession;
import com.callazo.green.web.data.CoreDataAccessLayer;
import com.callazo.green.web.data.DataEntry;
import com.callazo.green.web.jsp.controls.JavaScriptCodeBuilder;
import com.callazo.green.web.jsp.tags.BaseTagHelper;
import com.callazo.green.web.trees.ContentHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.functors.AndPredicate;

/**
 * A tree of the session's current location (or of the location at the path attribute: from
 * it, or absolute): a Tree control named treeid, with the location's children that the nested filter tags
 * allow as its items, each with the contents of the nested content tags. The script is written
 * when the tag ends:
 * var ID = new Tree("ID", "ROOT PATH"); ID.addContent(...); ID.addItem("ITEM ID", {KEY: VALUE, ...});
 */
public class TagTree extends BodyTagSupport implements FilterParent, ExpressionApplierParent {

    private String treeid;
    private String path;
    private JavaScriptCodeBuilder builder;
    /**
     * Content handlers in the order the nested tags add them; that order is the order of the keys
     * in each item.
     */
    private List contents;
    private List appliers;
    /**
     * Combined filter of the nested filter tags; null means every child is shown.
     */
    private Predicate filter;

    public String getTreeid() {
        return treeid;
    }

    public void setTreeid(String treeid) {
        this.treeid = treeid;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public JavaScriptCodeBuilder getBuilder() {
        return builder;
    }

    public void addTreeContent(ContentHandler handler) {
        // Valid only between doStartTag and doEndTag, since the list is made at the start and
        // cleared at the end.
        contents.add(handler);
    }

    /** Filters of several nested filter tags all apply. */
    public void addFilter(Predicate child) {
        // With filters A then B added, the result is And(A, B); adding a third, C, gives
        // And(And(A, B), C).
        filter = filter == null ? child : new AndPredicate(filter, child);
    }

    public void addExpressionApplier(ExpressionApplier applier) {
        appliers.add(applier);
    }

    public int doStartTag() throws JspException {
        // Made fresh on each use, so a reused tag instance carries nothing over.
        contents = new ArrayList();
        appliers = new ArrayList();
        filter = null;
        builder = new JavaScriptCodeBuilder(pageContext.getOut());
        builder.beginScript();
        builder.beginControl(treeid, "Tree");
        builder.addParameterNoComma(treeid, true);
        builder.endControl(treeid);
        // Includes the body so nested tags register with this tag before doEndTag reads their
        // handlers and filters.
        return EVAL_BODY_INCLUDE;
    }

    public int doEndTag() throws JspException {
        // A helper of its own supplies the page's session; it is released in the finally block.
        BaseTagHelper tagHelper = new BaseTagHelper();
        tagHelper.initialization(pageContext);
        PlatformUserSession us = tagHelper.getUs();
        CoreDataAccessLayer dataAccess = null;
        try {
            dataAccess = new CoreDataAccessLayer(us);
            DataEntry root;
            // A path starting with "/" is absolute; anything else, including no path at all,
            // starts from the current location.
            if (path != null && path.startsWith("/"))
                root = dataAccess.queryByPath(path);
            else {
                root = dataAccess.queryByPath(us.getCurrentLocation().getFullPath());
                // For example, path "sub" with current location /a is looked up relative to /a; an
                // empty or missing path keeps the current location as the root.
                if (path != null && path.length() > 0)
                    root = dataAccess.queryByRelativePath(root, path);
            }
            builder.append(treeid + ".setRoot(");
            builder.addParameterNoComma(root.getPath(), true);
            builder.append(");\n");
            List children = filter == null ? dataAccess.getChildren(root) : dataAccess.getFilteredChildren(root, filter);
            for (Iterator it = children.iterator(); it.hasNext(); ) {
                DataEntry child = (DataEntry) it.next();
                builder.append(treeid + ".addItem(");
                builder.addParameterNoComma(String.valueOf(child.getId()), true);
                builder.append(", {");
                for (Iterator ch = contents.iterator(); ch.hasNext(); ) {
                    ContentHandler handler = (ContentHandler) ch.next();
                    Object data = handler.getData(child, null);
                    builder.addParameterNoComma(handler.getKey(), true);
                    builder.append(": ");
                    builder.addParameterNoComma(data, true);
                    // Commas go only between pairs, so the object literal has no trailing comma.
                    if (ch.hasNext())
                        builder.append(", ");
                }
                builder.append("});\n");
            }
        } catch (CJException e) {
            // A failed lookup writes an error into the script instead of throwing; items already
            // written stay in the output.
            builder.invalidValueError(e.getMessage());
        } finally {
            // dataAccess is still null when constructing it failed.
            if (dataAccess != null)
                dataAccess.close();
            tagHelper.release();
        }
        // The script is closed even after an error, since the catch doesn't rethrow.
        builder.endScript();
        // Drops the per-use state; the next doStartTag rebuilds it.
        builder = null;
        contents = null;
        appliers = null;
        filter = null;
        return EVAL_PAGE;
    }
}
