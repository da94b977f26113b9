/*
 * Exports one location node as a downloadable ".erl" attachment for a browser session that passes
 * verification. The node is the session's current location unless the "newdbid" parameter names
 * another node. XmlDataExtractor writes the node's data straight to the response as UTF-8 text,
 * following the fixed XML config file. The file name and content type depend on the handler type
 * of the user agent profile from UIDetective. Every failure during the export reaches the
 * container as a ServletException.
 */
package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.tools.XmlDataExtractor;
import com.callazo.green.web.UIDetective;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.JDOMException;

public class ERLExport extends HttpServlet {
	private static final CJTrace trace = new CJTrace (ERLExport.class);
	private static final String xmlConfigFile = "resources/xmlfiles/tools/eqexport_netio.xml";
	
	private static final String FILE_EXT = ".erl";

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		handleRequest(req, resp);
	}
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		handleRequest(req, resp);
	}
	
	private void handleRequest(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		
		WebBrowserSession wbs=null;
		try {
			// An invalid session is only logged, and the method returns without writing anything
			// to the response.
			wbs = WebBrowserSession.verifySession(req);
		} catch (CJInvalidSessionException e) {
			trace.error("no user session found",e);
			return;
		}
		
		if (wbs != null) {
			handleExportRequest(wbs, req, resp);
		} else {
			// verifySession returning null without throwing is treated as a bad request, not as a
			// missing session.
			throw new ServletException("Invalid request");	
		}
	}
	
	private void handleExportRequest(WebBrowserSession wbs, HttpServletRequest req, HttpServletResponse resp) throws ServletException {
		CoreNode currentLoc = wbs.getCurrentLocation();
	
		try {
			// When the optional "newdbid" parameter is present, it replaces the current location.
			// A value such as "abc" fails parsing, and an id with no node fails the lookup; both
			// become CJRuntimeException, which the outer catch rewraps.
			String dbidString = req.getParameter("newdbid");
			if(dbidString != null)
			{
				long dbid;
		    	try
		    	{
		    		dbid = Long.parseLong(dbidString);
		    	}
		    	catch (NumberFormatException e)
		    	{
		    		throw new CJRuntimeException("Invalid dbid for location: " + dbidString);
		    	}
		    	try
		    	{
		    		currentLoc = currentLoc.getSession().getNode(dbid);
		    	}
		    	catch (CoreNotFoundException e)
		    	{
		    		throw new CJRuntimeException("Unable to locate location for dbid: " + dbidString);
		    	}
			}
			// For example, the reference name "Pump #1" gives "Pump #1.erl". Handler type 3 turns
			// this into "Pump%20%231.erl", and handler type 5 turns it into "Pump %231.erl".
			String fileName = currentLoc.getReferenceName() + FILE_EXT;
			
			if (UIDetective.getUserAgentProfile(req.getSession()).getHandlerType() == 3) {
				fileName = fileName.replace(" ", "%20"); //space
				fileName = fileName.replace("#", "%23"); //hash
			}

			if (UIDetective.getUserAgentProfile(req.getSession()).getHandlerType() == 5) {
				fileName = fileName.replace("#", "%23"); //hash
				resp.setContentType("application/octet-stream");
			} else {
				resp.setContentType("application/zip");
			}
			
			// Headers must be set before the extractor writes to the output stream, because a
			// committed response ignores later header changes.
			resp.setHeader ( "Content-Disposition", "attachment; filename=\"" + fileName + "\"" );
			// The relative path is resolved against the JVM working directory.
			FileInputStream configStream = new FileInputStream(xmlConfigFile);
			try {
				new XmlDataExtractor().extractData( currentLoc, configStream, new OutputStreamWriter(resp.getOutputStream(), "UTF-8"));
			} finally {
				// The config stream is closed even when extraction throws.
				configStream.close();
			}
			
			try {
				// A failed flush is only logged, so a client that disconnects after the data is
				// sent does not cause a ServletException.
				resp.flushBuffer();
			} catch (Exception ex) {
				trace.error("Error flushing the Response: " + ex.toString());
			}
	    } catch (CJRuntimeException e) {
	        throw new ServletException(e.getMessage(), e);
	    } catch (FileNotFoundException e) {
	    	throw new ServletException(e.getMessage(), e);
		} catch (IOException e) {
			throw new ServletException(e.getMessage(), e);
		} catch (XmlDataExtractor.XmlDataWalkerException e) {
			throw new ServletException(e.getMessage(), e);
		} catch (TreeWalkerException e) {
			throw new ServletException(e.getMessage(), e);
		} catch (JDOMException e) {
			throw new ServletException(e.getMessage(), e);
		}
	}
}
