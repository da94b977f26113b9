package com.callazo.green.web.servlets.lvl5.util;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.jsp.JspWriter;

/**
 * A piece of JavaScript sent to the browser, for instance what a page runs when a value it
 * submitted fails validation. A message may ask to be placed before messages of another class.
 *
 * @see JscriptSimple
 */
public interface JscriptMsg
{
    /** Writes the script to an HTML page. */
    void encodeHtml(PrintWriter out);

    /** Writes the script to a JSP page. */
    void encodeHtml(JspWriter out) throws IOException;

    /** True when this message is meant to be inserted before another message. */
    boolean hasInsertOrder();

    /** True when this message goes before messages of the given class. */
    boolean insertBefore(Class testClass);
}
