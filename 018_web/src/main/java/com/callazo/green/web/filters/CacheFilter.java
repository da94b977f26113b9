package com.callazo.green.web.filters;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * This filter sets the expire HTTP Header Tag.
 * A time value (in seconds) passed "offset" filter will set the cache to expire in that amount of time
 * A value of 0 will disable the cache
 */
public class CacheFilter implements Filter {

	public static final String RFC1123_PATTERN = "EEE, dd MMM yyyy HH:mm:ss z";
	/**
	 * This formatter is shared by all instances. init sets it to GMT, which RFC 1123 dates
	 * require.
	 */
	public final static DateFormat rfc1123Format =  new SimpleDateFormat(RFC1123_PATTERN, Locale.US);

	/**
	 * The filter configuration object we are associated with.  If
	 * this value is null, this filter instance is not currently
	 * configured.
	 */
	private FilterConfig config = null;

	/**
	 * The length of time (in msec) to advise the client to set the expire cache
	 */
	private long timeOffset = 0;

	/**
	 * Place this filter into service.
	 *
	 * @param filterConfig The filter configuration object
	 * @throws javax.servlet.ServletException
	 */
	public void init(FilterConfig filterConfig) throws ServletException {
		this.config = filterConfig;

		String offsetString = config.getInitParameter("offset");
		if( offsetString == null ) {
			// Without an offset parameter the default is one day: 1000*60*60*24 = 86,400,000 ms.
			timeOffset = 1000L * 60L * 60L * 24L;
		} else {
			// The parameter is in seconds, so "3600" becomes 3,600,000 ms. A non-numeric value
			// throws NumberFormatException and init fails.
			timeOffset = 1000L * Long.parseLong(offsetString);
		}

		rfc1123Format.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	/**
	 * doFilter
	 *
	 * @param req   The servlet request we are processing
	 * @param resp  The servlet response we are creating
	 * @param chain The filter chain we are processing
	 * @throws java.io.IOException
	 * @throws javax.servlet.ServletException
	 */
	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
			throws IOException, ServletException {
		HttpServletResponse hResp;
		try {
			// Responses that are not HTTP pass through without headers.
			hResp = (HttpServletResponse)resp;
		} catch( ClassCastException ex ) {
			chain.doFilter(req, resp); 
			return;
		}
		Date date = new Date();
		if( timeOffset == 0 ) {
			// An offset of 0 sets Expires to the epoch, a time in the past, so clients treat the
			// response as already expired.
			date.setTime(timeOffset);
		} else {
			// Otherwise only private caches may store the response, until now plus the offset.
			hResp.setHeader("Cache-Control", "private");
			date.setTime(date.getTime() + timeOffset);
		}
		String expires;
		synchronized (rfc1123Format) {
			expires = rfc1123Format.format(date);
		}
		hResp.setHeader("Expires", expires);
		chain.doFilter(req, resp);
	}

	/**
	 * Take this filter out of service.
	 */
	public void destroy() {

	}
}
