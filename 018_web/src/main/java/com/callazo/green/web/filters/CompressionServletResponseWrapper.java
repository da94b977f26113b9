package com.callazo.green.web.filters;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class CompressionServletResponseWrapper
		extends HttpServletResponseWrapper {

	// ----------------------------------------------------- Instance Variables

	/**
	 * The response being decorated.
	 */
	protected HttpServletResponse response = null;

	/**
	 * Descriptive information about this Response implementation.
	 */
	protected static final String info = "CompressionServletResponseWrapper";

	/**
	 * The ServletOutputStream that has been returned by
	 * <code>getOutputStream()</code>, if any.
	 */
	protected ServletOutputStream stream = null;

	/**
	 * The PrintWriter that has been returned by
	 * <code>getWriter()</code>, if any.
	 */
	protected PrintWriter writer = null;

	/**
	 * Construct a new compressing response based on the specified
	 * arguments.
	 *
	 * @param response  The response being wrapped
	 * @param threshold The buffer size handed to the compressing stream
	 */
	public CompressionServletResponseWrapper(HttpServletResponse response, int threshold) {

		super(response);
		// The threshold is passed on as the gzip buffer size, so it must be positive once a stream
		// is created.
		this.threshold = threshold;
		this.response = response;

	}

	/**
	 * Buffer size for the compressing stream
	 */
	protected int threshold = 0;

	/**
	 * Debug level
	 */
	private int debug = 0;

	/**
	 * Set debug level
	 */
	public void setDebugLevel(int debug) {

		this.debug = debug;

	}

	/**
	 * Finish a response.
	 */
	public void finishResponse() {

		try {
			if (writer != null) {
				// The writer wraps the stream, so closing the writer flushes its buffered
				// characters and closes the stream as well. The stream is closed directly only
				// when no writer was handed out.
				writer.close();
			} else {
				// IOException and IllegalStateException from closing are ignored.
				if (stream != null) {
					stream.close();
				}
			}
		}
		catch (IOException e) {
		}
		catch (IllegalStateException e) {
		}

	}

	/**
	 * Override the <code>setContentLength</code> method on the wrapped
	 * response object. We want to just silently drop this call.
	 *
	 * @param length The new content length
	 */
	public void setContentLength(int length) {


	}

	/**
	 * Return the servlet output stream associated with this Response.
	 */
	public ServletOutputStream getOutputStream()
			throws IOException {

		if (stream == null) {
			// The stream is created on first use and then reused, so all output goes through one
			// gzip stream and the Content-Encoding header is added only once.
			stream = new CompressionResponseStream(response, threshold);
			((CompressionResponseStream) stream).setDebugLevel(debug);
		}
		return (stream);

	}

	/**
	 * Return the writer associated with this Response.
	 */
	public PrintWriter getWriter()
			throws IOException {

		if (writer == null) {
			// The writer uses the response charset when one is set; otherwise PrintWriter falls
			// back to the platform default.
			String charEnc = response.getCharacterEncoding();
			if (charEnc != null) {
				writer = new PrintWriter(new OutputStreamWriter
						(getOutputStream(), charEnc));
			} else {
				writer = new PrintWriter(getOutputStream());
			}
		}
		return (writer);

	}
}
