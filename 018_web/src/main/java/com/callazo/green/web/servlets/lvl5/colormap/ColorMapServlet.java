/*
 * Serves a GIF or PNG from under the web root with palette colors replaced according to the
 * request parameters. "url" names the image relative to the real path of the web root, "cache=yes"
 * allows client caching, and every other parameter becomes one ColorChange. For a GIF, changes
 * given by old color first have their palette index looked up in the image, then each palette
 * entry is rewritten and the image is streamed out. A PNG is passed to ColorMapPngProcessor with
 * the whole change list.
 */
package com.callazo.green.web.servlets.lvl5.colormap;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ui.GIFUtils.GIFImage;
import com.callazo.green.common.ui.GIFUtils.GIFInputStream;
import com.callazo.green.common.ui.GIFUtils.GIFOutputStream;
import com.callazo.green.core.main.Core;
import com.callazo.green.web.servlets.lvl5.colormap.PNGUtils.ColorMapPngProcessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** @noinspection ALL*/
public class ColorMapServlet extends HttpServlet {

	private static final CJTrace trace = new CJTrace(ColorMapServlet.class);		
	
	public ColorMapServlet() {
			super();
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);		
	}
	
	@Override
  public void doGet(HttpServletRequest request, HttpServletResponse response)
							throws ServletException, IOException {
		String filePath = getServletContext().getRealPath("/");
		// The request value is appended directly to the web root path, so the containment check
		// below is what keeps it inside the root.
		String imageName=filePath + request.getParameter("url");
    // ensure imageName is within our scope
    if (!isUnderDirectory(new File(imageName), new File(filePath))){
      if (trace.general)
         trace.error("Cannot open image '" + request.getParameter("url") +"' is not under webroot");
      return;
    }
		Enumeration keys = request.getParameterNames();
		List<ColorChange> colorChanges = new ArrayList<ColorChange>();
		while(keys.hasMoreElements()) {
			String currentKey = (String) keys.nextElement();	
			try{		
				// "url" and "cache" are control parameters. Every other name is a color key.
				if (!currentKey.equals("url") && !currentKey.equals("cache")){
					String value = request.getParameter(currentKey);
					ColorChange change = new ColorChange(currentKey, value);
			  	if (change != null)
			  		colorChanges.add(change);
			  }
			}catch(NumberFormatException e){
				// A bad key or value drops only that one change. The remaining changes are still
				// applied.
				trace.error("ColorMapServlet given an invalid index or color value of: " + currentKey);
			}
		}
		//Unless the 'cache' parameter is 'yes', set the cache control header to prevent the
		//client from caching the response
		try {
			String cacheIt = request.getParameter("cache");
			if (cacheIt == null || !cacheIt.equalsIgnoreCase("yes")){
				response.setHeader("Cache-Control",	"no-cache");
			}

			// The check uses the lowercased full path, so "logo.GIF" is handled as a GIF. It tests
			// only the last three characters, without the dot.
			if (imageName.toLowerCase().endsWith("gif")) {			
				handleGifImage(imageName, colorChanges, response);					
		  }	else if (imageName.toLowerCase().endsWith("png")) {
				handlePngImage(imageName, colorChanges, response);					
			} else {
		     throw new ServletException("ColorMap can't handle the image " + imageName+" it is not a gif or png");
			}
		} catch(SocketException e){
			// the client connection went away; ignore it
    } catch (Exception e) {
			// Other failures are logged and, if nothing has been sent yet, answered with an error status.
			trace.error("Error in ColorMapServlet for \"" + imageName+"\" : ", e);
			// An error status can be sent only before any image bytes have gone out.
			if (!response.isCommitted())
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
 	}

	/**
	 * A trailing separator is added so that a root of "/web" does not accept "/web2/x.gif" through
	 * a plain prefix match.
	 */
	private static boolean isUnderDirectory(File file, File directory) throws IOException {
		String base = directory.getCanonicalPath();
		if (!base.endsWith(File.separator))
			base = base + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	private void handlePngImage(String imageName, List colorChanges,
			HttpServletResponse response) throws IOException {
		response.setContentType("image/png");
		OutputStream outStream = null;
		InputStream inStream = null;
		try {				
			// The output stream is closed before the input stream in the finally block.
			ColorMapPngProcessor processor = new ColorMapPngProcessor();
			processor.setColorChanges(colorChanges);
      inStream = new FileInputStream(imageName);
      outStream = response.getOutputStream();
			processor.processImage(inStream, outStream);				
		} finally {
			if (outStream != null)
        outStream.close();
			if (inStream != null)
        inStream.close();			
		}
	}

	private void handleGifImage(String imageName, List colorChanges,
			HttpServletResponse response) throws IOException {
		response.setContentType("image/gif");
		GIFInputStream gis = null;
		GIFOutputStream outStream = null;
		try {				
			File imageFile = new File(imageName);
			//Get the original gif file.
			gis = new GIFInputStream(new FileInputStream(imageFile));
			//Construct an 'Image' object of the input stream.
			GIFImage gi = new GIFImage(gis, false);
			//Get the indexes into the colormap for the colors we want to change.
			Iterator iterator = colorChanges.iterator();
			while(iterator.hasNext()) {
				ColorChange colorChange = (ColorChange)iterator.next();
				// The first pass fills in missing indexes from this image's palette. If the lookup
				// gives a negative value, hasIndex stays false and the second pass logs the change
				// and skips it.
				if (!colorChange.hasIndex()){
					//No palette index was given, so look up the index of the old color in this image.
					colorChange.setIndex(gi.getIndexOfColor(colorChange.getOldColor()));
				}
			}				
			//Change colors for each index.
			iterator = colorChanges.iterator();
			while(iterator.hasNext()) {
				ColorChange colorChange = (ColorChange)iterator.next();
				if (colorChange.hasIndex()){
				  // The index comes from the key or from the first pass, and the entry is set to
				  // the new color. That color is null when the parameter value was null.
				  gi.setColorAtIndex(colorChange.getIndex(), colorChange.getNewColor());
				} else {
					trace.error("Could not find the index for the color " + 
							colorChange.getOldColor() + 
							" in " + imageFile.getName() + 
							" so skipping it.");
				}
			}
			
			//Write back out to the browser.
			outStream = new GIFOutputStream(response.getOutputStream());
			// fastWrite is given the original input stream along with the output, so gis has to
			// stay open until this call finishes. That is why gis is closed only in finally.
			gi.fastWrite(outStream, gis);				
		} finally {
			if (gis != null)
				gis.close();
			if (outStream != null)
				outStream.close();			
		}
	}

	@Override
  public void doPost(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {
		// POST is handled exactly like GET, so the parameters may come from either a query string
		// or a form body.
		doGet(request, response);
	}
	
	@Override
  public String getServletInfo() {
		return "ColorMapServlet.ColorMapServlet Information";
	}
}
