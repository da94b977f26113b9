// Stand-in for the host runtime's page context: a JSP PageContext holding the running page, its
// output writer stack (pushBody/popBody) and the local scope of the function that is running.
package coldfusion.runtime;

import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.el.ELContext;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;

/**
 * Imitates the host's page context on JSP's PageContext: the page writer is a PageBodyContent that
 * writes straight through, pushBody stacks buffering bodies, popBody steps back to the enclosing
 * writer, and the active function local scope is a plain field. Unlike a servlet container's
 * PageContext, this stub returns null for request, response, session, exception, servlet config,
 * servlet context and the EL objects, has no-op initialize and release, and throws
 * UnsupportedOperationException from forward and include.
 */
@SuppressWarnings("deprecation")
public class CFPageContext extends PageContext {

    private final CFPage page;
    private final Map<String, Object> attributes = new HashMap<String, Object>();
    private JspWriter out;
    private LocalScope activeFunctionLocalScope;

    /** Binds a new context to the page, writing the page's output to the given writer. */
    public CFPageContext(CFPage page, Writer writer) {
        this.page = page;
        this.out = new PageBodyContent(null, writer);
        page.pageContext = this;
    }

    public LocalScope getActiveFunctionLocalScope() {
        return activeFunctionLocalScope;
    }

    public void setActiveFunctionLocalScope(LocalScope scope) {
        this.activeFunctionLocalScope = scope;
    }

    @Override
    public BodyContent pushBody() {
        PageBodyContent body = new PageBodyContent(out, null);
        out = body;
        return body;
    }

    @Override
    public JspWriter popBody() {
        out = ((BodyContent) out).getEnclosingWriter();
        return out;
    }

    @Override
    public JspWriter getOut() {
        return out;
    }

    @Override
    public Object getPage() {
        return page;
    }

    @Override
    public void initialize(Servlet servlet, ServletRequest request, ServletResponse response, String errorPageURL,
            boolean needsSession, int bufferSize, boolean autoFlush) {
    }

    @Override
    public void release() {
    }

    @Override
    public HttpSession getSession() {
        return null;
    }

    @Override
    public ServletRequest getRequest() {
        return null;
    }

    @Override
    public ServletResponse getResponse() {
        return null;
    }

    @Override
    public Exception getException() {
        return null;
    }

    @Override
    public ServletConfig getServletConfig() {
        return null;
    }

    @Override
    public ServletContext getServletContext() {
        return null;
    }

    @Override
    public void forward(String relativeUrlPath) {
        throw new UnsupportedOperationException("forward");
    }

    @Override
    public void include(String relativeUrlPath) {
        throw new UnsupportedOperationException("include");
    }

    @Override
    public void include(String relativeUrlPath, boolean flush) {
        throw new UnsupportedOperationException("include");
    }

    @Override
    public void handlePageException(Exception e) {
        throw new ApplicationException(e.getMessage(), e);
    }

    @Override
    public void handlePageException(Throwable t) {
        throw new ApplicationException(t.getMessage(), t);
    }

    @Override
    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    /**
     * The scope argument is ignored, so every scope shares one map; JSP's PageContext keeps page,
     * request, session and application attributes apart.
     */
    @Override
    public void setAttribute(String name, Object value, int scope) {
        attributes.put(name, value);
    }

    @Override
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    @Override
    public Object getAttribute(String name, int scope) {
        return attributes.get(name);
    }

    @Override
    public Object findAttribute(String name) {
        return attributes.get(name);
    }

    @Override
    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    @Override
    public void removeAttribute(String name, int scope) {
        attributes.remove(name);
    }

    @Override
    public int getAttributesScope(String name) {
        return attributes.containsKey(name) ? PAGE_SCOPE : 0;
    }

    @Override
    public Enumeration<String> getAttributeNamesInScope(int scope) {
        return Collections.enumeration(attributes.keySet());
    }

    @Override
    public javax.servlet.jsp.el.ExpressionEvaluator getExpressionEvaluator() {
        return null;
    }

    @Override
    public javax.servlet.jsp.el.VariableResolver getVariableResolver() {
        return null;
    }

    @Override
    public ELContext getELContext() {
        return null;
    }

    /** A body buffer; with no enclosing writer it writes straight through to the page's writer. */
    static final class PageBodyContent extends BodyContent {
        private final StringBuilder buffer = new StringBuilder();
        private final Writer target;

        PageBodyContent(JspWriter enclosing, Writer target) {
            super(enclosing);
            this.target = target;
        }

        @Override
        public void write(char[] cbuf, int off, int len) throws IOException {
            if (target != null) {
                target.write(cbuf, off, len);
            } else {
                buffer.append(cbuf, off, len);
            }
        }

        @Override
        public String getString() {
            return buffer.toString();
        }

        @Override
        public java.io.Reader getReader() {
            return new java.io.StringReader(buffer.toString());
        }

        @Override
        public void writeOut(Writer w) throws IOException {
            w.write(buffer.toString());
        }

        @Override
        public void clearBody() {
            buffer.setLength(0);
        }

        @Override
        public void newLine() throws IOException {
            write(System.lineSeparator());
        }

        @Override
        public void print(boolean b) throws IOException {
            write(String.valueOf(b));
        }

        @Override
        public void print(char c) throws IOException {
            write(String.valueOf(c));
        }

        @Override
        public void print(int i) throws IOException {
            write(String.valueOf(i));
        }

        @Override
        public void print(long l) throws IOException {
            write(String.valueOf(l));
        }

        @Override
        public void print(float f) throws IOException {
            write(String.valueOf(f));
        }

        @Override
        public void print(double d) throws IOException {
            write(String.valueOf(d));
        }

        @Override
        public void print(char[] s) throws IOException {
            write(s);
        }

        @Override
        public void print(String s) throws IOException {
            write(String.valueOf(s));
        }

        @Override
        public void print(Object obj) throws IOException {
            write(String.valueOf(obj));
        }

        @Override
        public void println() throws IOException {
            newLine();
        }

        @Override
        public void println(boolean x) throws IOException {
            print(x);
            newLine();
        }

        @Override
        public void println(char x) throws IOException {
            print(x);
            newLine();
        }

        @Override
        public void println(int x) throws IOException {
            print(x);
            newLine();
        }

        @Override
        public void println(long x) throws IOException {
            print(x);
            newLine();
        }

        @Override
        public void println(float x) throws IOException {
            print(x);
            newLine();
        }

        @Override
        public void println(double x) throws IOException {
            print(x);
            newLine();
        }

        @Override
        public void println(char[] x) throws IOException {
            print(x);
            newLine();
        }

        @Override
        public void println(String x) throws IOException {
            print(x);
            newLine();
        }

        @Override
        public void println(Object x) throws IOException {
            print(x);
            newLine();
        }

        @Override
        public void clear() {
            buffer.setLength(0);
        }

        @Override
        public void clearBuffer() {
            buffer.setLength(0);
        }

        /**
         * JSP's BodyContent rejects flush with an IOException. Here a body with a target flushes
         * that target, and a buffering body does nothing.
         */
        @Override
        public void flush() throws IOException {
            if (target != null) {
                target.flush();
            }
        }

        @Override
        public void close() throws IOException {
            flush();
        }

        @Override
        public int getRemaining() {
            return 0;
        }
    }
}
