/*
 * Renders an XML view file from the webroot into a small-text page. After session verification it
 * gets a SAX handler for the user and client profile and parses the requested "display" file as
 * UTF-8 through that handler. The output is buffered in memory; no-cache headers are then set and
 * the buffered bytes are written. Any failure is traced and rethrown as ServletException, and
 * because of the buffering no body bytes are sent before that happens.
 */
package com.callazo.green.web.portable;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.web.UIDetective;
import com.callazo.green.web.portable.handlers.CjvRenderingHandlerFactory;
import com.callazo.green.web.portable.handlers.SAXHandlerBase;
import com.callazo.green.web.servlets.wap.SmallTextUserSession;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class PageRendererServlet extends AbstractServlet
{
    private final static CJTrace trace = new CJTrace(PageRendererServlet.class);

    /**
     * Handler factory fetched once in init and shared by all requests.
     */
    private CjvRenderingHandlerFactory factory;

    @Override
    public void init() throws ServletException
    {
        super.init();
        factory = CjvRenderingHandlerFactory.getInstance();
    }

    @Override
    protected void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        try
        {
            SmallTextUserSession user = SmallTextUserSession.verifySession(request, response);
            if (user == null)
                return;

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Output goes to memory first so that headers can still be set after parsing finishes.
            PrintWriter writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(baos, "UTF-8")));

            SAXHandlerBase handler = factory.getHandler(user, UIDetective.getUserAgentProfile(request.getSession()), writer, response, request);
            response.setContentType(handler.getContentType());

            XMLReader reader = XMLReaderFactory.createXMLReader();
            // do not resolve external entities
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setContentHandler(handler);
            // only files inside the webroot may be displayed
            File displayFile = new File(CJProduct.getWebrootDir(), request.getParameter("display"));
            // Both paths are canonicalized so ".." segments are resolved before the prefix check.
            // Adding the separator stops a sibling directory such as "webroot2" from matching
            // "webroot".
            String webrootPath = new File(String.valueOf(CJProduct.getWebrootDir())).getCanonicalPath();
            if (!displayFile.getCanonicalPath().startsWith(webrootPath + File.separator))
                throw new CJException("Invalid display file requested");
            // make a Reader that reads using UTF-8
            FileInputStream is = new FileInputStream(displayFile);
            BufferedReader contentReader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            try
            {
                InputSource source = new InputSource(contentReader);
                source.setEncoding("UTF-8");
                reader.parse(source);
            }
            finally
            {
                // Closes the file reader even when parsing throws.
                contentReader.close();
            }

            // The writer must be flushed and closed before toByteArray, or buffered text would be
            // missing from the response.
            writer.flush();
            writer.close();
            baos.close();
            is.close();

            // setHeader then addHeader gives two Cache-Control values, no-cache and
            // must-revalidate.
            response.setHeader("Cache-Control", "no-cache");
            response.addHeader("Cache-Control", "must-revalidate");
            response.setHeader("Content-Location", "nocache");

            response.setCharacterEncoding("UTF-8");
            OutputStream out = response.getOutputStream();
            // The whole rendered page is written in one block from the in-memory buffer.
            out.write(baos.toByteArray());
            out.close();
        }
        catch (Exception e)
        {
            trace.error("Problems displaying a wap view", e);
            throw new ServletException(e.getMessage());
        }
    }
}
