/*
 * Renders the parsed control tree as a WML 1.1 deck for WAP clients. startDocument writes the
 * prolog and a template of softkey actions, then opens the single card. Parsing builds the tree,
 * and endDocument executes it through the nested WML formatter and then closes the card and the
 * deck, so the two document callbacks must bracket the parse. Write failures surface as
 * SAXException.
 */
package com.callazo.green.web.portable.handlers;

import com.callazo.green.common.CJIO;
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

public class WMLHandler extends SAXHandlerBase
{
    ElementToWMLFormatter formatter;

    WMLHandler(SmallTextUserSession user, ClientProfile clientProfile, PrintWriter writer, HttpServletResponse response,
        HttpServletRequest request)
    {
        super(user, writer, response, request);
        // The formatter shares the same writer, so element output lands between the card tags
        // written by the document callbacks.
        formatter = new ElementToWMLFormatter(clientProfile, writer, response);
    }

    public String getContentType()
    {
        return "text/vnd.wap.wml";
    }

    public void startDocument() throws SAXException
    {
        try
        {
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                "<!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" \"http://www.wapforum.org/DTD/wml_1.1.xml\">");
            writer.write("<wml>");

            writer.write("<template>");

            // The prev and accept actions both go to the back servlet with the current location
            // id, so the device back key and the Back softkey lead to the same place.
            writer.write("<do type=\"prev\">");
            writer.write("<go href=\"" + SmallTextUserSession.encodeURL("/_common/servlet/wap/back?oldlocation=" +
                user.getCurrentLocId(), response) + "\" />");
            writer.write("</do>");

            writer.write("<do type=\"accept\" label=\"Back\">");
            writer.write("<go href=\"" + SmallTextUserSession.encodeURL("/_common/servlet/wap/back?oldlocation=" +
                user.getCurrentLocId(), response) + "\" />");
            writer.write("</do>");

            writer.write("<do type=\"refresh\" label=\"Refresh\">");
            writer.write("<go href=\"\" />");
            writer.write("</do>");

            writer.write("<do type=\"options\" label=\"Menu\">");
            writer.write("<go href=\"" + SmallTextUserSession.encodeURL(
                LinkBuilderUtil.getMenuLinkUrl(request, user), response) + "\" />");
            writer.write("</do>");

            writer.write("</template>");

            writer.write("<card id=\"main\" title=\"Summary\">");

            try
            {
                // A heading with the location's display name is written only when the current
                // action is named properties. Any exception while resolving it skips the heading,
                // and the page continues.
                if (user.getLocationObject().getCurrentAction().getName().equals("properties"))
                {
                    String title = user.getCurrentLocation().getDisplayName();
                    writer.write("<p align=\"center\"><b>");
                    writer.write(CJIO.wml(title));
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
            // element is the root set by the last endElement; it writes its lines into the open
            // card before the closing tags.
            element.execute(formatter, user);
            writer.write("</card>");
            writer.write("</wml>");
        }
        catch(IOException e)
        {
            throw new SAXException(e);
        }
    }


    /**
     * Renders fields and links as WML anchors, escapes text with the WML escaper and fills empty
     * lines with a non-breaking space entity. It keeps the inherited paragraph framing around each
     * line.
     */
    private static class ElementToWMLFormatter extends ElementToMarkupFormatter
    {
        ElementToWMLFormatter(ClientProfile clientProfile, PrintWriter writer, HttpServletResponse response)
        {
            super(clientProfile, writer, response);
        }

        protected String processData(DataControl control)
        {
            // Editable values become an Edit anchor that goes to the setvalue servlet with the
            // control's updater id; read-only values are plain escaped text.
            if(control.isEditable())
                return "<anchor title=\"Edit\">" + escapeText(control.getValue()) + "<go href=\"" +
                    response.encodeURL("/_common/servlet/wap/setvalue?editid=" + control.getUpdaterId()) + "\"/></anchor>";
            else
                return escapeText(control.getValue());
        }

        public String escapeText(String line)
        {
            return CJIO.wml(line);
        }

        protected String processLink(ILink link)
        {
            // The body is escaped before the emptiness check. An empty body becomes &nbsp; so the
            // anchor still has visible content.
            String body = CJIO.wml(link.getBody());
            String href = link.getHref();
            body = (body == null || body.length() == 0) ? "&nbsp;" : body;
            if (link.isNavigable())
            {
                // Non-system targets are routed through linkpage.jsp with the original href
                // URL-encoded as the follow parameter, while system targets keep their href. Both
                // are then session-encoded. Links that are not navigable render as body text only.
                if (!link.isSystem())
                    href = "/_common/wap/linkpage.jsp?follow=" + CJIO.urlQuery(href);
                href = SmallTextUserSession.encodeURL(href, response);
                return "<anchor>" + body + "<go href=\"" + href + "\" /></anchor>";
            }
            else
                return body;
        }

        public String processEmptyCharacter()
        {
            return "&nbsp;";
        }
    }
}
