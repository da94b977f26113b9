package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJException;

/**
 * A page made from a view (a transformed CJV page) names something it can't show: a path that
 * names no node (PATH_NOT_FOUND) or a node of a kind the page's control can't show (WRONG_TYPE).
 */
public class CJVTransformedPageException extends CJException {
    public static final byte PATH_NOT_FOUND = 0;
    public static final byte WRONG_TYPE = 1;

    public CJVTransformedPageException(String path, byte reason) {
        super(reason == WRONG_TYPE ? "The page's control can't show the node " + path : "The page names no node " + path);
    }
}
