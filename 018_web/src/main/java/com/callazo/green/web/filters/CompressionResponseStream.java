package com.callazo.green.web.filters;

import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

public class CompressionResponseStream extends ServletOutputStream {

	/**
	 * Construct a servlet output stream associated with the specified Response.
	 *
	 * @param response The associated response
	 */
	public CompressionResponseStream(HttpServletResponse response, int buffer) throws IOException {

		super();
		// The header has to be added before the response stream is fetched and anything is
		// written, because the response may commit once the body starts.
		response.addHeader("Content-Encoding", "gzip");

		// buffer is the deflater buffer size. GZIPOutputStream rejects values of 0 or less.
		gzipstream = new GZIPOutputStream(response.getOutputStream(), buffer);

	}

	/**
	 * The debugging detail level for this component.
	 */
	private int debug = 0;


	/**
	 * The underlying gzip output stream to which we should write data.
	 */
	protected GZIPOutputStream gzipstream = null;

	/**
	 * Set debug level
	 */
	public void setDebugLevel(int debug) {

		this.debug = debug;

	}

	public void close() throws IOException {

		// Closing writes the gzip trailer and closes the response stream. Without it the
		// compressed body is incomplete.
		gzipstream.close();

	}

	public void flush() throws IOException {

		gzipstream.flush();

	}

	public void write(int b) throws IOException {

		gzipstream.write(b);

	}

	public void write(byte b[]) throws IOException {

		gzipstream.write(b);

	}

	public void write(byte b[], int off, int len) throws IOException {

		gzipstream.write(b, off, len);

	}

}
