/*
 * Builds a commons-collections Predicate for a tree filter JSP tag and hands it to the nearest
 * enclosing FilterParent tag when the tag ends. Nested filter tags call addFilter on this tag
 * while its body runs, so their predicates are combined first. doEndTag then ANDs that combination
 * with this tag's own predicate, which comes from the ready-made filter or from the type,
 * expression and match attributes via getFilter. It negates the result if asked and passes it up.
 * Predicates that are also ExpressionApplier instances are separately registered with the nearest
 * ExpressionApplierParent, and cleanup clears the per-use predicate state after each end tag.
 */
package com.callazo.green.web.jsp.tags.tree;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.ChangeProperty;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.web.cjx.xml.NodeExpressionFilter;
import com.callazo.green.web.coreaccess.nodefilters.ConfigTreeNodeFilter;
import com.callazo.green.web.coreaccess.nodefilters.NavigationTreeGeoNodeFilter;
import com.callazo.green.web.coreaccess.nodefilters.NavigationTreeNetNodeFilter;
import com.callazo.green.web.coreaccess.nodefilters.NodeCategoryFilter;
import com.callazo.green.web.coreaccess.nodefilters.NodeFilter;
import com.callazo.green.web.coreaccess.nodefilters.NodeTypeFilter;
import com.callazo.green.web.coreaccess.nodefilters.TrendPointNodeFilter;
import com.callazo.green.web.data.CoreDataAccessLayer;
import com.callazo.green.web.data.CoreDataEntry;
import com.callazo.green.web.data.CoreMicroblockDataEntry;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.functors.AndPredicate;
import org.apache.commons.collections.functors.NotPredicate;
import org.apache.commons.collections.functors.OrPredicate;

public class TagTreeFilter extends BodyTagSupport implements FilterParent {

    private static final CJTrace trace = new CJTrace(TagTreeFilter.class);

    /**
     * Combination of the predicates added by nested filter tags through addFilter; it stays null
     * until the first child reports and is joined to this tag's own predicate in doEndTag.
     */
    Predicate childPredicates;

    private String type;		    // filter type; null or "type" selects a node type filter
    private String not;             // if "true" then result will be not. defaults to false
    private String expression;      // core expression. used for inclusion filter or not filter
    private String match;		    // value to match. used with the expression

    /**
     * Read by addFilter as each child arrives, so it must be set before nested filter tags end; it
     * only chooses AND or OR between children, while the children as a group are always ANDed with
     * this tag's own predicate.
     */
    private boolean andchildren;    // combine children predicates with &
    /**
     * Set by setType(Predicate); when non-null it is used as-is and the type, expression and match
     * attributes are ignored.
     */
    private Predicate filter;       // a ready made filter

    public int doEndTag() throws JspException {
        Predicate result = null;        // first create filter from type attribute or use the ready made one
        if (filter == null)
        {
            try
            {
                // An unknown type, or a node type or category that NodeType rejects, arrives here
                // as a CJException and is rethrown as a JspException.
                result = getFilter(getType(), getExpression(), getMatch());
            } catch (CJException e)
            {
                throw new JspException("Failed to create filter for TagTreeFilter: " + e.getMessage(), e);
            }
        } else
            result = filter;

        // The applier is registered with its ancestor before any child AND or NOT wrapping, so
        // that parent receives the bare filter object.
        if (result instanceof ExpressionApplier)
            addToParent((ExpressionApplier)result);

        // Example: children A then B with andchildren false give OR(A, B), so this becomes
        // AND(self, OR(A, B)); with not="true" the final result is NOT(AND(self, OR(A, B))).
        if (childPredicates != null)    // links children to this filter conditionally added using and or or
            result = new AndPredicate(result, childPredicates);

        // add the not to this if needed
        if (not!= null && "true".equals(getNot()))
            result = new NotPredicate(result);

        addToParent(result);
        // Nulls the child and ready-made predicates so a later use of this tag instance starts
        // without them; the predicate already handed to the parent keeps its own references.
        cleanup();
        return EVAL_PAGE;
    }

    /**
     * Walks up the tag ancestry and gives the predicate to the first FilterParent found; if no
     * ancestor is a FilterParent, the predicate is not delivered anywhere.
     */
    private void addToParent(Predicate result)
    {
        Tag p = getParent();
        while (p != null)
        {
            if (p instanceof FilterParent)
            {
                ((FilterParent)p).addFilter(result);
                return;
            } else
                p = p.getParent();
        }
    }

    /**
     * Same ancestor walk as for predicates, but it stops at the first ExpressionApplierParent.
     */
    private void addToParent(ExpressionApplier applier)
    {
        Tag p = getParent();
        while (p != null)
        {
            if (p instanceof ExpressionApplierParent)
            {
                ((ExpressionApplierParent)p).addExpressionApplier(applier);
                return;
            } else
                p = p.getParent();
        }
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Overload of the type setter that takes a ready-made Predicate; it sets filter rather than
     * type, and filter takes precedence over the string attributes in doEndTag.
     */
    public void setType(Predicate filter) {
        this.filter = filter;
    }

    public String getNot() {
        return not;
    }

    /**
     * Only the exact string "true" negates the result; "TRUE", null or any other value leaves the
     * predicate as it is.
     */
    public void setNot(String not) {
        this.not = not;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getMatch() {
        return match;
    }

    public void setMatch(String match) {
        this.match = match;
    }

    public boolean getAndchildren() {
        return andchildren;
    }

    public void setAndchildren(boolean andchildren) {
        this.andchildren = andchildren;
    }

    /**
     * Only the exact string "true" turns on AND; null or any other text gives OR.
     */
    public void setAndchildren(String andchildren) {
        this.andchildren = "true".equals(andchildren);
    }

    /**
     * Folds each child into a left-nested chain, so A, B and C with andchildren true become
     * AND(AND(A, B), C); the first child is stored on its own.
     */
    public void addFilter(Predicate child)
    {
        if (childPredicates ==null)
            childPredicates = child;
        else
        {
            if (andchildren)
                childPredicates = new AndPredicate(childPredicates, child);
            else
                childPredicates = new OrPredicate(childPredicates, child);
        }
    }

    /**
     * Maps the filter type string to a predicate, and a null id is treated like "type". Any id not
     * listed throws a CJException naming it. Only some branches read expression, and only
     * "expression" and "property" use match.
     */
    public Predicate getFilter(final String id, final String expression, String match) throws CJException {
        if ("type".equals(id) || id == null) {
            return getNodeTypeFilter(id, expression);
        } else if (id.equals("category")) {
            return getCategoryFilter(id, expression);
        } else if (id.equals("geo")) {
            return new NodeFilterPredicate(new NavigationTreeGeoNodeFilter(true));
        } else if (id.equals("net")) {
            return new NodeFilterPredicate(new NavigationTreeNetNodeFilter(true));
        } else if (id.equals("config")) {
            return new NodeFilterPredicate(new ConfigTreeNodeFilter(expression));
        } else if (id.equals("viewpriv")) {
            // Accepts only a CoreDataEntry whose own data access layer reports it as privileged;
            // every other object evaluates to false.
            return new Predicate() {
                public boolean evaluate(Object object) {
                    if (object instanceof CoreDataEntry) {
                        CoreDataEntry coreEntry = (CoreDataEntry)object;
                        return ((CoreDataAccessLayer)coreEntry.getDataAccessLayer()).isPrivileged(coreEntry);
                    } else
                        return false;
                }
            };
        } else if (id.equals("trend")) {
            return new NodeFilterPredicate(new TrendPointNodeFilter());
        } else if (id.equals("expression")) {
            return new CoreExpressionFilter(new NodeExpressionFilter(expression, match), expression, null);
        } else if (id.equals("property")) {
            Predicate applierRule = null;
            // The applier rule handed to CorePropertyFilter depends on the property. For the two
            // USB change properties it accepts CoreDataEntry objects whose node type equals 233;
            // otherwise it accepts any CoreMicroblockDataEntry.
            if (ChangeProperty.USB_ROUTER_ENABLED.toString().equals(expression)
                    || ChangeProperty.USB_COMM_ENABLED.toString().equals(expression)) {
                applierRule = new Predicate() {
                    public boolean evaluate(Object object) {
                        if (object instanceof CoreDataEntry)
                            return ((CoreDataEntry)object).getCoreNode().getNodeType() == 233;
                        return false;
                    }

                };
            } else {
                applierRule = new Predicate() {
                    public boolean evaluate(Object object) {
                        return object instanceof CoreMicroblockDataEntry;
                    }
                };
            }
            return new CorePropertyFilter(expression, match, applierRule);
        } else if (id.equals("hascatchildren")) {
            // Unlike the "category" branch, this takes a single category name; a comma list is
            // passed whole to NodeType.toCategory.
            int category = NodeType.toCategory(expression);
            return new NodeFilterPredicate(new HasCategoryChildrenFilter(category));
        } else if (id.equals("hastypechildren")) {
            short type = NodeType.toNodeType(expression);
            return new NodeFilterPredicate(new HasTypeChildrenFilter(type));
        }

        throw new CJException("Unknown filter type " + id + ".");
    }

    /**
     * A comma in expression selects the multi-type filter: "a,b" is split into two names, each
     * converted by NodeType.toNodeType and passed as an int array. Without a comma, a single type
     * is used. Split parts are not trimmed, so spaces after commas stay part of the name. A
     * NodeTypeException becomes a CJException that names the filter id.
     */
    private Predicate getNodeTypeFilter(final String id, final String expression) throws CJException {
        try {
            if (expression.indexOf(",") < 0) {
                final int nodeType = NodeType.toNodeType(expression);
                return new NodeFilterPredicate(new NodeTypeFilter(nodeType));
            } else {
                String[] typeStrs = expression.split(",");
                int[] types = new int[typeStrs.length];
                for (int i = 0; i < typeStrs.length; i++)
                    types[i] = NodeType.toNodeType(typeStrs[i]);

                return new NodeFilterPredicate(new NodeTypeFilter(types));
            }
        }
        catch (NodeType.NodeTypeException e) {
            throw new CJException("Failed to create filter type " + id, e);
        }
    }

    /**
     * Same single-name or comma-list handling as getNodeTypeFilter, using categories and wrapping
     * CategoryTypeException instead.
     */
    private Predicate getCategoryFilter(final String id, final String expression) throws CJException {
        try {
            if (expression.indexOf(",") < 0) {
                final int category = NodeType.toCategory(expression);
                return new NodeFilterPredicate(new NodeCategoryFilter(category));
            } else {
                String[] catStrs = expression.split(",");
                int[] cats = new int[catStrs.length];
                for (int i = 0; i < catStrs.length; i++)
                    cats[i] = NodeType.toCategory(catStrs[i]);

                return new NodeFilterPredicate(new NodeCategoryFilter(cats));
            }
        }
        catch (NodeType.CategoryTypeException e) {
            throw new CJException("Failed to create filter type " + id, e);
        }
    }

    /**
     * Passes a node when CoreNode.hasChildrenOfCategory returns true for the stored category.
     */
    private static class HasCategoryChildrenFilter implements NodeFilter
    {
        private HasCategoryChildrenFilter(int category)
        {
            this.category = category;
        }
        int category;
        public boolean allowNode(CoreNode node) {
            return node.hasChildrenOfCategory(category);
        }
    }

    /**
     * Passes a node when CoreNode.hasChildrenOfType returns true for the stored type.
     */
    private static class HasTypeChildrenFilter implements NodeFilter
    {
        private HasTypeChildrenFilter(short type)
        {
            this.type = type;
        }
        short type;
        public boolean allowNode(CoreNode node) {
            return node.hasChildrenOfType(type);
        }
    }

    /**
     * Clears only the child and ready-made predicates; type, not, expression, match and
     * andchildren keep their values on this instance.
     */
    public void cleanup() {
        // should get gc'ed anyway once parent no longer references this
        childPredicates = null;
        filter = null;
    }
}
