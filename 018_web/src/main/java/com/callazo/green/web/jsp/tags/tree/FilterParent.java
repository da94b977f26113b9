package com.callazo.green.web.jsp.tags.tree;

import javax.servlet.jsp.tagext.Tag;

import org.apache.commons.collections.Predicate;

/**
 * A tag that takes the filters of the filter tags nested in it.
 */
public interface FilterParent {

    Tag getParent();

    void addFilter(Predicate filter);
}
