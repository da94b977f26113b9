package com.callazo.green.web.filters;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * Slows the responses of the requests it is mapped to down to a modem's speed, to try the pages
 * over a slow line: every response is written through a {@link ModemSimulatorResponseStream}.
 * Init-params: "speed" (the bytes let through between pauses of 8 ms, default 1000) and "debug"
 * (above 0 prints the time each response took).
 */
public class ModemSimulatorFilter implements Filter {
    static int speed = 1000;
    static int debug = 0;

    public void init(FilterConfig filterConfig) throws ServletException {
        String value = filterConfig.getInitParameter("speed");
        if (value != null)
            speed = Integer.parseInt(value.trim());
        value = filterConfig.getInitParameter("debug");
        if (value != null)
            debug = Integer.parseInt(value.trim());
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        if (!(request instanceof HttpServletRequest) || !(response instanceof HttpServletResponse)) {
            chain.doFilter(request, response);
            return;
        }
        SlowResponse slow = new SlowResponse((HttpServletResponse) response, ((HttpServletRequest) request).getRequestURI());
        chain.doFilter(request, slow);
        slow.finish();
    }

    /** The response whose body goes through a ModemSimulatorResponseStream. */
    private static class SlowResponse extends HttpServletResponseWrapper {
        private final String name;
        private ModemSimulatorResponseStream stream;
        private PrintWriter writer;

        SlowResponse(HttpServletResponse response, String name) {
            super(response);
            this.name = name;
        }

        public ServletOutputStream getOutputStream() throws IOException {
            if (writer != null)
                throw new IllegalStateException("getWriter() has already been called");
            if (stream == null)
                stream = new ModemSimulatorResponseStream(super.getOutputStream(), name);
            return stream;
        }

        public PrintWriter getWriter() throws IOException {
            if (writer == null) {
                if (stream != null)
                    throw new IllegalStateException("getOutputStream() has already been called");
                stream = new ModemSimulatorResponseStream(super.getOutputStream(), name);
                writer = new PrintWriter(new OutputStreamWriter(stream, getCharacterEncoding()));
            }
            return writer;
        }

        public void flushBuffer() throws IOException {
            if (writer != null)
                writer.flush();
            else if (stream != null)
                stream.flush();
            super.flushBuffer();
        }

        /** Ends the body (the stream tells its time when debug is on). */
        void finish() throws IOException {
            if (writer != null)
                writer.close();
            else if (stream != null)
                stream.close();
        }
    }

    public void destroy() {
    }
}
