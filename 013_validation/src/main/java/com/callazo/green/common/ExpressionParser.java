package com.callazo.green.common;

/**
 * Reads the node paths pages name their values by. A path is a plain path ("a/b/c") unless one of
 * its segments is an expression: a function call "name(...)", a selection "[...]" or a
 * substitution "{...}", whose node is known only when the expression is evaluated.
 */
public class ExpressionParser {
    private ExpressionParser() {
    }

    /** Whether the path holds an expression (see the class comment); null holds none. */
    public static boolean doesPathContainExpressions(String path) {
        if (path == null)
            return false;
        return path.indexOf('(') >= 0 || path.indexOf('[') >= 0 || path.indexOf('{') >= 0;
    }
}
