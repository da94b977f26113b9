package com.callazo.green.web.reports.enhancedreporting.formatter.field;

import org.jdom.Element;

/**
 * The reference-name path of a result row's location (its "node" attribute) within the tree it is
 * in, given the trees of the report's meta information ("tree" elements with the tree's reference
 * name in "rn").
 */
public class LocationPathHelper
{
    /**
     * @param trees the trees to look in; null entries are skipped
     * @return the path below the tree (e.g. "site/ahu1"), the row's path when it is in none of the
     *         trees, "" when the row has no location
     */
    public static String getReferenceNamePath(Element[] trees, Element row)
    {
        String node = row.getAttributeValue("node");
        if (node == null)
            return "";
        for (Element tree : trees)
        {
            if (tree == null)
                continue;
            String root = "/trees/" + tree.getAttributeValue("rn");
            if (node.equals(root))
                return "";
            if (node.startsWith(root + "/"))
                return node.substring(root.length() + 1);
        }
        return node;
    }
}
