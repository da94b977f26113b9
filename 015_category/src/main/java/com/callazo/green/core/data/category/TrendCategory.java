package com.callazo.green.core.data.category;

/**
 * The trend node types: those in the node type table's category "trend".
 */
public class TrendCategory {
    /** The name of the category in the node type table. */
    static final String CATEGORY_NAME = "trend";

    /** The category, through the "trendCategory" bean (see CategoryConfig). */
    private static final Category TRENDS = new DelegatingTrendCategory(CATEGORY_NAME);

    private TrendCategory() {
    }

    /** Whether the node type is a trend's; false when the table has no category "trend" (the bean is refused). */
    public static boolean isTrend(short nodeType) {
        try {
            return TRENDS.contains(nodeType);
        } catch (org.springframework.beans.BeansException e) {
            return false;
        }
    }
}
