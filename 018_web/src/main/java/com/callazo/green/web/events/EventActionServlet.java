package com.callazo.green.web.events;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * /_common/servlet/eventaction?wbs=SESSION&type=ACK|CLR|DEL|RTN|GET&view=N&startid=ID&count=N&location=DBID:
 * the event actions and record requests of the alarm pages. An action is queued to the core's event
 * request service, a GET reads records. The response fits the session (EventResponseFactory): a
 * small-text session is shown the events page of its location, a desktop browser gets the records
 * read (GET) or the changes since its last answer (an action) as script.
 */
public class EventActionServlet extends HttpServlet {

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try {
            boolean get = req.getParameter("type") == null || EventContext.ActTypeGet.equals(req.getParameter("type"));
            EventContext eventContext = new EventContext(req, resp, get ? EventContext.ClassRequest : EventContext.ClassAction);
            AbstractEventResponse response = EventResponseFactory.create(eventContext);
            if (eventContext.isGet())
                response.sendGetRequest();
            else
                response.sendActionRequest();
        } catch (ServletException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doGet(req, resp);
    }
}
