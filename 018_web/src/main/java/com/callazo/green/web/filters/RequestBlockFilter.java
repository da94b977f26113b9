package com.callazo.green.web.filters;

import com.callazo.green.core.main.Core;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This filter blocks requests for paths outside the allowed
 * directories and extensions
 */
public class RequestBlockFilter implements Filter {

	/**
	 * These arrays are not final. buildLists replaces them once with the configured entries
	 * followed by these defaults.
	 */
	private static String[] allowedSystemDirs = new String[]{"generated", "graphics", "properties", "logic", "parameters", "status", "linked_resources", "webapp_public"};
	private static String[] allowedRootDirs = new String[]{"_common", "javax.faces.resource"};
	private static final String[] allowedExtensions = new String[]{".png", ".jpg", ".gif"};
	private static boolean built = false;

	public void init(FilterConfig filterConfig) throws ServletException {
	}

	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
		// Hide the real server name
		((HttpServletResponse)servletResponse).setHeader("Server", "CJServer/1.1");

		// lazy build lists
		if (!built) synchronized (this) {
			// The second check under the lock keeps buildLists from running twice when the first
			// requests arrive together.
			if (!built) buildLists();
		}

		boolean match = false;
		try {
			HttpServletRequest request = (HttpServletRequest)servletRequest;
			// The URI is decoded before matching, so encoded characters are checked in their
			// decoded form. A malformed % escape throws IllegalArgumentException, which is not
			// caught here.
			String uri = request.getRequestURI();

			// Decode the URI so it is checked the same way every time
			uri = URLDecoder.decode(uri, "UTF-8");
			// Resolve "." and ".." segments so the path checked is the one that will be served
			uri = normalizePath(uri);

			/*
			* Rules:
			*    Request of '/' is allowed
			*    Request beginning with '/~' is allowed
			*    Request ending with anything in allowedExtensions list is allowed
			*    Request beginning with anything in allowedRootDir list is allowed
			*    Request beginning with '/xxx/yyy/' where 'yyy' is in the allowedSystemDirs list is allowed
			*    Request for a file at the root level is allowed
			*    anything else is blocked
			*/

			if (uri.length() > 0 && uri.charAt(0) == '/') {
				// First check for special cases (no checking of dir names)
				if (uri.length() == 1) { // '/' all by itself
					match = true;
				}
				else if (uri.charAt(1) == '~') {
					// Any path starting with /~ passes, whatever follows.
					match = true;
				}
				else if (endsWithStringArray(allowedExtensions, uri)) {
					// The extension test covers the whole path and is case-sensitive, so
					// "/x/y/a.png" passes in any directory while ".PNG" does not.
					match = true;
				}
				else {
					// path did not end with an extension so assume it's a directory
					int index = uri.indexOf('/', 1);
					// index > 1 means the first segment is non-empty. "//x" gives index 1 and
					// falls to the root-file branch below.
					if (index > 1) { // we have a root directory
						String firstDir = uri.substring(1, index);
						for (int x = 0; x < allowedRootDirs.length; x++) {
							if (firstDir.equals(allowedRootDirs[x])) {
								match = true;
								break;
							}
						}

						if (!match) { // no match yet so we need to go one more level deeper
							if (uri.length() > index) {
								int nextIndex = uri.indexOf('/', index + 1);
								// The second segment must be non-empty and followed by '/'.
								// "/a/logic/x" matches, but "/a/logic" does not.
								if (nextIndex > index + 1) {
									String secondDir = uri.substring(index + 1, nextIndex);
									for (int i = 0; i < allowedSystemDirs.length; i++) {
										if (secondDir.equals(allowedSystemDirs[i])) {
											match = true;
											break;
										}
									}
								}
							}
						}
					} else { // no root dir exists either just a file name or invalid
						// let this go so a missing file returns 404 instead of Forbidden
						// Note that this allows ALL files at the root level to be delivered
						match = true;
					}
				}
			}
		}
		catch (ClassCastException ex) { // not HTTP, we can't help out
			// Requests that are not HTTP pass unchecked.
			match = true;
		}

		if (match) {
			filterChain.doFilter(servletRequest, servletResponse);
		} else {
			try {
				HttpServletResponse response = (HttpServletResponse)servletResponse;
				response.sendError(HttpServletResponse.SC_FORBIDDEN);
			} catch (ClassCastException ex) { // not HTTP, we can't help out anyway
			}
		}
	}

	/**
	 * A null value never matches.
	 */
	private boolean endsWithStringArray(String[] sArray, String value) {
		if (value == null) return false;
		for (int i = 0; i < sArray.length; i++) if (value.endsWith(sArray[i])) return true;
		return false;
	}

	/**
	 * Resolves "." and ".." segments of an absolute path.
	 */
	private static String normalizePath(String path) {
		if (!path.startsWith("/")) return path;
		String[] parts = path.substring(1).split("/", -1);
		List<String> segments = new ArrayList<String>();
		boolean trailingDir = false;
		for (int i = 0; i < parts.length; i++) {
			trailingDir = false;
			if (".".equals(parts[i])) {
				trailingDir = true;
			} else if ("..".equals(parts[i])) {
				if (!segments.isEmpty()) segments.remove(segments.size() - 1);
				trailingDir = true;
			} else {
				segments.add(parts[i]);
			}
		}
		StringBuilder sb = new StringBuilder();
		for (String s : segments) sb.append('/').append(s);
		if (trailingDir || sb.length() == 0) sb.append('/');
		return sb.toString();
	}

	public void destroy() {
	}

	private void buildLists() {
		// First do system dirs
		List<String> list = new ArrayList<String>();
		// Entries are comma-separated. StringTokenizer skips empty tokens but does not trim
		// spaces, so " logic" will not match "logic". Duplicates of the defaults are harmless.
		StringTokenizer tokenizer = new StringTokenizer(Core.getProperty("allowedSystemDirs", ""), ",");
		while (tokenizer.hasMoreElements()) {
			list.add(tokenizer.nextToken());
		}

		// make sure the default ones are there
		for (int x = 0; x < allowedSystemDirs.length; x++) {
			list.add(allowedSystemDirs[x]);
		}

		allowedSystemDirs = list.toArray(new String[list.size()]);

		// Now need to add user defined root dirs to default root dirs
		list = new ArrayList<String>();
		tokenizer = new StringTokenizer(Core.getProperty("allowedRootDirs", ""), ",");
		while (tokenizer.hasMoreElements()) {
			list.add(tokenizer.nextToken());
		}

		// make sure the default ones are there
		for (int x = 0; x < allowedRootDirs.length; x++) {
			list.add(allowedRootDirs[x]);
		}

		allowedRootDirs = list.toArray(new String[list.size()]);

		// This is set only after both arrays have been replaced.
		built = true;
	}

}
