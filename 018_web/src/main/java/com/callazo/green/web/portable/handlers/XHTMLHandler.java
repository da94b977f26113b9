/*
 * Renders the parsed control tree as a plain HTML page. startDocument opens the page and may write
 * a location heading. endDocument executes the root element through the XHTML formatter, then
 * processEndBody appends a row of Back, Refresh and Menu buttons with localized labels and closes
 * the body. The formatter field and processEndBody are protected and reachable from subclasses.
 */
package com.callazo.green.web.portable.handlers;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.web.ClientProfile;
import com.callazo.green.web.portable.controls.DataControl;
import com.callazo.green.web.portable.controls.ILink;
import com.callazo.green.web.portable.navigation.LinkBuilderUtil;
import com.callazo.green.web.servlets.wap.SmallTextUserSession;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.SAXException;

public class XHTMLHandler extends SAXHandlerBase
{
    protected ElementToMarkupFormatter formatter;

    XHTMLHandler(SmallTextUserSession user, ClientProfile clientProfile, PrintWriter writer,
        HttpServletResponse response, HttpServletRequest request)
    {
        super(user, writer, response, request);
        formatter = new ElementToXHTMLFormatter(clientProfile, writer, response);
    }

    public String getContentType()
    {
        return "text/html";
    }

    public void startDocument() throws SAXException
    {
        try
        {
            writer.write("<html>");
            writer.write("<head><title>Summary</title></head>");
            writer.write("<body>");
            writer.write("<style> a { color: #0000FF; }</style>");

            try
            {
                // As in the WML handler, the heading appears only for the properties action, and
                // any exception while building it is ignored so the page still renders.
                if (user.getLocationObject().getCurrentAction().getName().equals("properties"))
                {
                    String title = user.getCurrentLocation().getDisplayName();
                    writer.write("<p align=\"center\"><b>");
                    writer.write(CJIO.xml(title));
                    writer.write("</b></p>");
                    writer.write("<p align=\"left\"></p>");
                }
            }
            catch (Exception e)
            {
            }
        }
        catch(IOException e)
        {
            throw new SAXException(e);
        }
    }

    public void endDocument() throws SAXException
    {
        try
        {
            element.execute(formatter, user);
            processEndBody();
            writer.write("</html>");
        }
        catch(IOException e)
        {
            throw new SAXException(e);
        }
    }

    protected void processEndBody() throws IOException
    {
        // Labels are looked up under SmallText for the operator's locale. They are markup-escaped
        // because they sit inside a value attribute.
        PropertyResource propertyResource = new PropertyResource(user.getOperator().getUserLocale(), "SmallText");
        String url = response.encodeURL(LinkBuilderUtil.getMenuLinkUrl(request, user));

        writer.write("<table>");

        writer.write("<tr>");

        writer.write("<td>");
        writer.write("<input type=\"button\" value=\"");
        writer.write(formatter.escapeText(propertyResource.lookup("Back")));
        writer.write("\" onclick=\"document.location='");
        // URLs go through jsStringContent because they sit inside a single-quoted script string
        // that is itself inside a double-quoted attribute.
        writer.write(jsStringContent(response.encodeURL("/_common/servlet/wap/back?oldlocation=" + user.getCurrentLocId())));
        writer.write("'\"/>");
        writer.write("</td>");

        writer.write("<td>");
        writer.write("<input type=\"button\" value=\"");
        writer.write(formatter.escapeText(propertyResource.lookup("Refresh")));
        writer.write("\" onclick=\"document.location.href='");
        String queryString = request.getQueryString();
        // Refresh rebuilds the current request URI and appends ?query only when the request had a
        // query string; for example, /page with a=1 gives /page?a=1.
        writer.write(jsStringContent(queryString == null ? request.getRequestURI() : request.getRequestURI() + "?" + queryString));
        writer.write("'\"/>");
        writer.write("</td>");

        writer.write("<td>");
        writer.write("<input type=\"button\" value=\"");
        writer.write(formatter.escapeText(propertyResource.lookup("Menu")));
        writer.write("\" onclick=\"document.location='");
        writer.write(jsStringContent(url));
        writer.write("'\"/>");
        writer.write("</td>");

        writer.write("</tr>");

        writer.write("</table>");

        writer.write("</body>");

    }

    private static String jsStringContent(String s)
    {
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&' || c < 0x20 || c > 0x7e)
                sb.append("\\u").append(Integer.toHexString(c | 0x10000).substring(1));
            else
                sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Uses the XML escaper and renders links as plain anchors without the linkpage routing used
     * for WML. Each line ends with a line break instead of the inherited paragraph tags.
     */
    protected static class ElementToXHTMLFormatter extends ElementToMarkupFormatter
    {
        ElementToXHTMLFormatter(ClientProfile clientProfile, PrintWriter writer, HttpServletResponse response)
        {
            super(clientProfile, writer, response);
        }

        protected String processData(DataControl dataControl)
        {
            // Editable values become a link to the setvalue servlet carrying the updater id;
            // read-only values are escaped text.
            if (dataControl.isEditable())
                return "<a href=\"" + response.encodeURL("/_common/servlet/wap/setvalue?editid=" +
                    dataControl.getUpdaterId()) + "\">" + escapeText(dataControl.getValue()) + "</a>";
            else
                return escapeText(dataControl.getValue());
        }

        public String escapeText(String line)
        {
            return CJIO.xml(line);
        }

        protected String processLink(ILink link)
        {
            String href = link.getHref();
            if (link.isNavigable())
            {
                href = SmallTextUserSession.encodeURL(href, response);
                return "<a href=\"" + href + "\">" + CJIO.xml(link.getBody()) + "</a>";
            }
            else
                return CJIO.xml(link.getBody());
        }

        /**
         * Left empty, so each line is its text followed by the break from processEndLine.
         */
        protected void processBeginLine() throws IOException
        {
        }

        protected void processEndLine() throws IOException
        {
            writer.write("<br />");
        }

        public String processEmptyCharacter()
        {
            return "&nbsp;";
        }
    }
}
