package com.callazo.green.web.servlets.lvl5.util;

import com.callazo.green.common.CJIO;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.jsp.JspWriter;

/**
 * A simple but flexible implementation of a JscriptMsg.
 *
 * @see JscriptMsg
 */

public class JscriptSimple implements JscriptMsg
{
    private StringBuffer jscript;
    /**
     * This starts false, so an argument added before any startMethod or beginList is preceded by
     * ", ".
     */
    private boolean isFirstArg = false; // the next item going in will be first in arg list & not preceded by a ','

    /**
     * Constructor setting the initial JavaScript message.
     *
     * @param jscript first part of the JavaScript message.
     */
    public JscriptSimple(String jscript)
    {
        // The initial text is taken as is, without escaping.
        this.jscript = new StringBuffer(jscript);
    }

    /**
     * Creates an empty JScriptMessage
     */
    public JscriptSimple()
    {
        jscript = new StringBuffer();
    }

    /**
     * Writes the JavaScript to HTML for delivery to the browser.
     *
     * @param out the HTML stream to output to.
     */
    @Override
    public void encodeHtml(PrintWriter out)
    {
        out.println(jscript.toString());
    }

    @Override
    public void encodeHtml(JspWriter out) throws IOException
    {
        out.println(jscript.toString());
    }

    /**
     * Returns the contents of the message, suitable for adding within a processCommand
     * or as another parameter to some JavaScript method call. e.g.
     * <p/>
     * &nbsp;&nbsp;&nbsp;&nbsp;&lt;script&gt;<br>
     * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;function doAddSystem()<br>
     * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;{ <br>
     * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;processCommand('addSystem'<br>
     * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;,chooser.getSysRefs(),<br>
     * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;,toPath.getText()<br>
     * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;);<br>
     * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;} <br>
     * &lt;/script&gt;<br>
     *
     * @return the message text
     */
    public String getText()
    {
        return jscript.toString();
    }

    /**
     * Returns true if this JscriptMsg is meant to be inserted before another JscriptMsg, false otherwise.
     *
     * @return true if intended to be inserted before another js msg, false otherwise;
     */
    @Override
    public boolean hasInsertOrder()
    {
        return false;
    }

    @Override
    public boolean insertBefore(Class testClass)
    {
        return false; // default behavior unless overridden
    }

    /**
     * Adds the given string to the message. No comma or other character is added.
     *
     * @param s the string to add
     */
    public void add(String s)
    {
        jscript.append(s);
    }

    /**
     * Adds the given string to the argument list after jscript-quoting it. A comma will precede the string unless this
     * is the first item in this arg list.
     *
     * @param s the string to add
     */
    public void addQuotedArg(String s)
    {
        // No comma is added before the first argument of a list; every later argument gets a
        // leading ", ".
        if (isFirstArg)
            isFirstArg = false;
        else
            jscript.append(", ");
        jscript.append('"');
        // The value is escaped with CJIO.js before being wrapped in double quotes.
        jscript.append(CJIO.js(s));
        jscript.append('"');
    }

    public void addQuotedArg(int i)
    {
        // The number is emitted as a string literal, so 42 becomes "42".
        addQuotedArg(CJIO.numToString(i));
    }

    public void addQuotedArg(long l)
    {
        addQuotedArg(CJIO.numToString(l));
    }

    /**
     * Adds the given string to the argument list. A comma will precede the string unless this is the first item in this arg list.
     *
     * @param s the string to add
     */
    public void addArg(String s)
    {
        if (isFirstArg)
            isFirstArg = false;
        else
            jscript.append(", ");
        // The text is appended without escaping, so the caller must pass a valid script
        // expression.
        jscript.append(s);
    }

    public void addArg(int i)
    {
        addArg(CJIO.numToString(i));
    }

    public void addArg(long l)
    {
        addArg(CJIO.numToString(l));
    }

    public void addArg(boolean b)
    {
        addArg(b ? "true" : "false");
    }

    /**
     * Adds a newline char (\n) to the script, preceded by a comma unless no argument has been added yet.
     */
    public void addNewline()
    {
        // When arguments already exist, this writes the separating comma itself and resets
        // isFirstArg, so the next argument adds none. For example, f( 1 then addNewline then
        // addArg("2") gives "f( 1,\n2".
        if (isFirstArg)
            jscript.append('\n');
        else
        {
            jscript.append(",\n");
            isFirstArg = true;
        }
    }

    /**
     * Adds a newline as in {@link #addNewline()} and appends the given next prefix to the script.
     *
     * @param nextPrefix a string to append to the script.  Normally spaces to line up items in array.
     */
    public void addNewline(String nextPrefix)
    {
        addNewline();
        jscript.append(nextPrefix); // not a js-ized string, but something to prefix the next arg
    }

    /**
     * Starts a method, analogous to starting an HTML element. e.g.
     * Calling jsm.startMethod("processCommand") results in 'processCommand( ' being added to
     * the buffer.
     * This method should usually have a call to endMethod() later.
     *
     * @see #endMethod(boolean)
     * @param name the method name to call.
     */
    public void startMethod(String name)
    {
        jscript.append(name);
        jscript.append("( ");
        // This resets the comma state for the whole buffer. A nested call written into the same
        // instance would disturb the outer list, so callers build nested calls in separate
        // instances.
        isFirstArg = true; // for addQuotedArg, addArg, & beginList
    }

    /**
     * Ends a method call, closing its argument list.
     *
     * @param addSemicolon whether a trailing ';' should be also added
     * @see #startMethod(String)
     */
    public void endMethod(boolean addSemicolon)
    {
        if (addSemicolon)
            jscript.append(" );\n");
        else
            jscript.append(" )");
        // After the close, the next argument added gets no leading comma.
        isFirstArg = true; //just to be sure
    }

    /**
     * Begins a new argument list without adding any characters; the next argument
     * added will not be preceded by a comma.
     */
    public void beginList()
    {
        isFirstArg = true; // for addQuotedArg & addArg
    }

    @Override
    public String toString()
    {
        return jscript.toString();
    }
}
