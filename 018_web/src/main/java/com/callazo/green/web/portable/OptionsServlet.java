package com.callazo.green.web.portable;

import com.callazo.green.web.ClientProfile;
import com.callazo.green.web.UIDetective;
import com.callazo.green.web.portable.navigation.OptionIteratorType;
import com.callazo.green.web.portable.navigation.OptionLinkIterator;
import com.callazo.green.web.portable.navigation.OptionLinkIteratorBuilder;
import com.callazo.green.web.servlets.wap.SmallTextUserSession;

import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class OptionsServlet extends AbstractServlet
{
    private OptionLinkIteratorBuilder iteratorBuilder;

    @Override
    public void init() throws ServletException
    {
        super.init();
        iteratorBuilder = OptionLinkIteratorBuilder.getInstance();
    }

    @Override
    protected void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException
    {
        try
        {
            String typeStr = request.getParameter("optiontype");
            String sectionStr = request.getParameter("s");
            // A missing or unrecognized optiontype falls back to nav, because valueOf throws
            // IllegalArgumentException for unknown names.
            OptionIteratorType type = OptionIteratorType.nav; // default
            try
            {
                if (typeStr != null)
                    type = OptionIteratorType.valueOf(typeStr);
            }
            catch (IllegalArgumentException e)
            {
                // we'll use the default
            }

            SmallTextUserSession user = getUpdatedUserSession(request, response);
            if (user == null)
                return;
            ClientProfile clientProfile = UIDetective.getUserAgentProfile(request.getSession());

            HttpSession session = request.getSession();

            boolean previousRequested = request.getParameter("previous") != null;
            // The show-more-points setting is kept in the session across requests. Only a request
            // carrying "morepts" changes it.
            if (request.getParameter("morepts") != null)
            {
                // only allow showing more points if the operator has the privilege.
                // do not allow the request parameter alone to turn it on.
                boolean more = user.getOperator().hasFunctionalPrivilege(222) && "true".equals(request.getParameter("morepts"));
                OptionLinkIterator.storeShowMorePoints(more, session);
                // the cached links were built with the former setting
                OptionLinkIterator.clearIteration(session);
            }

            boolean showMorePoints = OptionLinkIterator.retrieveShowMorePoints(session);

            OptionLinkIterator optionsIterator = OptionLinkIterator.retrieveIterator(session);
            // A cached iterator is reused only when the type and section match. A newly built one
            // starts at the beginning, so a "previous" request is ignored for it.
            if (needsNewIterator(type, sectionStr, optionsIterator))
            {
                optionsIterator = iteratorBuilder.getIterator(type, sectionStr, showMorePoints, user, clientProfile);
                OptionLinkIterator.storeIterator(optionsIterator, session);
                previousRequested = false;
            }

            // create the list of display links
            List displayLinks = optionsIterator.getDisplayLinks(previousRequested, user);

            // store the display links to the session to use by the jsp to get the list
            OptionLinkIterator.storeLinks(displayLinks, session);

            StringBuffer forwardUrl = new StringBuffer();
            appendForwardSystemUrlStart(clientProfile, forwardUrl);
            // The type name goes on as the optiontype query parameter for options.jsp.
            forwardUrl.append("/options.jsp").append("?optiontype=").append(type.name());
            // forward this request to options.jsp
            request.getRequestDispatcher(forwardUrl.toString()).forward(request, response);
        } catch (Exception e)
        {
            // Every failure, including an unsupported client profile, reaches the container as a
            // ServletException with the cause attached.
            throw new ServletException(e);
        }
    }

    private boolean needsNewIterator(OptionIteratorType type, String section, OptionLinkIterator optionsIterator)
    {
        // next do some checking on whether a new link iterator needs to be created to traverse
        return optionsIterator == null || !optionsIterator.isSameSettings(type, section);
    }
}
