package com.callazo.green.web.jsp.tags.tree;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.functors.FalsePredicate;
import org.apache.commons.collections.functors.TruePredicate;
import org.junit.jupiter.api.Test;

/**
 * How nested filter tags combine into the filter their tree receives: a tag's own filter AND its
 * children (ORed, or ANDed with andchildren), the negation covering both.
 */
class TagTreeFilterTest {

    /** The tree a page's filter tags report to. */
    static class Tree extends TagSupport implements FilterParent {
        Predicate filter;

        public void addFilter(Predicate filter) {
            this.filter = filter;
        }
    }

    private static TagTreeFilter filter(javax.servlet.jsp.tagext.Tag parent, Predicate own) {
        TagTreeFilter tag = new TagTreeFilter();
        tag.setParent(parent);
        tag.setType(own);
        return tag;
    }

    @Test
    void theNegationCoversTheChildrenAndChildrenAreOredUnlessAnded() throws Exception {
        Tree tree = new Tree();
        TagTreeFilter outer = filter(tree, TruePredicate.INSTANCE);
        outer.setNot("true");
        filter(outer, FalsePredicate.INSTANCE).doEndTag();
        outer.doEndTag();
        // !(true && false), not (!true) && false
        assertTrue(tree.filter.evaluate("entry"));

        TagTreeFilter anded = filter(tree, TruePredicate.INSTANCE);
        anded.setAndchildren("true");
        filter(anded, FalsePredicate.INSTANCE).doEndTag();
        filter(anded, TruePredicate.INSTANCE).doEndTag();
        anded.doEndTag();
        // true && (false && true), not true && (false || true)
        assertFalse(tree.filter.evaluate("entry"));

        // a reused tag carries no children over
        TagTreeFilter reused = anded;
        reused.setType(TruePredicate.INSTANCE);
        reused.doEndTag();
        assertTrue(tree.filter.evaluate("entry"));
    }
}
